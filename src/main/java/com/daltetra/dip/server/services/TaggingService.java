package com.daltetra.dip.server.services;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * The tags of a project's objects and their display settings, stored in
 * {@code config/projects/<KEY>/tags.json}; read and written in the thread's transaction.
 */
@Service
public class TaggingService implements ITaggingService {
    @Autowired private ProjectsService projectsService;

    public static class TagsFile {
        public Map<String, TagMeta> tags = new LinkedHashMap<>();
    }

    public static class TagMeta {
        public String color;
    }

    static String path(String projectKey) {
        return "projects/" + projectKey + "/tags.json";
    }

    /** The project's tag list, with the tags the project carries that the list does not have yet. */
    public TagsFile listTags(String projectKey) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        TagsFile f = TransactionContext.retrieve().readObjectUnsafe(path(projectKey), TagsFile.class);
        if (f == null) f = new TagsFile();
        if (f.tags == null) f.tags = new LinkedHashMap<>();
        if (p.tags != null) for (String tag : p.tags) f.tags.putIfAbsent(tag, new TagMeta());
        return f;
    }

    /** Adds the tags of a saved object that the project's tag list does not have yet. */
    public void onObjectSaved(String projectKey, List<String> tags) {
        TagsFile f = listTags(projectKey);
        if (tags.stream().filter(tag -> f.tags.putIfAbsent(tag, new TagMeta()) == null).count() > 0) {
            TransactionContext.retrieveWrite().writeObject(path(projectKey), f);
        }
    }

    /**
     * Replaces the project's tag list. Tags that the project carries and the new list lacks are taken
     * off the project, unless renamings (old name to new name) say what they become.
     */
    public void setTags(String projectKey, TagsFile tagsFile, Map<String, String> renamings) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        TransactionContext.retrieveWrite().writeObject(path(projectKey), tagsFile);
        if (p.tags == null) return;
        var newTags = p.tags.stream()
                .map(t -> renamings != null && renamings.containsKey(t) ? renamings.get(t) : t)
                .filter(tagsFile.tags::containsKey).distinct().collect(Collectors.toList());
        if (!newTags.equals(p.tags)) {
            p.tags = newTags;
            projectsService.save(p, com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
        }
    }
}
