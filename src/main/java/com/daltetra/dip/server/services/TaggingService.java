/*
 * Keeps a project's tag list in a JSON file and keeps it in line with the tags the project and its
 * objects carry. listTags merges the stored file with the project's own tags, onObjectSaved adds
 * newly seen tags, and setTags replaces the list and prunes or renames the project's tags.
 * updateGlobalTags renames or removes global tags in the list file, in the project, and in every
 * object file with a tags array, found by walking the project folder. All reads and writes go
 * through the thread's transaction, so callers must hold one, and a write transaction for the
 * writing methods.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The tags of a project's objects and their display settings, stored in
 * {@code config/projects/<KEY>/tags.json}; read and written in the thread's transaction.
 */
@Service
public class TaggingService implements ITaggingService {
    static DKULogger logger = DKULogger.getLogger("dku.tagging");

    @Autowired private ProjectsService projectsService;

    public static class TagsFile {
        /**
         * LinkedHashMap keeps tags in the order they were added.
         */
        public Map<String, TagMeta> tags = new LinkedHashMap<>();
    }

    public static class TagMeta {
        public String color;
    }

    /**
     * Path inside the transaction's store; every method reads and writes the list through it.
     */
    static String path(String projectKey) {
        return "projects/" + projectKey + "/tags.json";
    }

    /** The project's tag list, with the tags the project carries that the list does not have yet. */
    public TagsFile listTags(String projectKey) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        // A missing file reads as null and gives an empty list. The project's tags are merged in
        // without touching existing colors, and the merged result is not written back here.
        TagsFile f = TransactionContext.retrieve().readObjectUnsafe(path(projectKey), TagsFile.class);
        if (f == null) f = new TagsFile();
        if (f.tags == null) f.tags = new LinkedHashMap<>();
        if (p.tags != null) for (String tag : p.tags) f.tags.putIfAbsent(tag, new TagMeta());
        return f;
    }

    /** Adds the tags of a saved object that the project's tag list does not have yet. */
    public void onObjectSaved(String projectKey, List<String> tags) {
        TagsFile f = listTags(projectKey);
        // putIfAbsent returns null only for tags not yet listed, so the count is the number of new
        // tags. With list {a} and saved tags [a, b, b], only b is added and the file is written
        // once.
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
        // The new list is written as given. Renamings only change the project's tags: a project
        // with [x, y], renamings {x: z} and new list {z} ends with [z], and y is dropped.
        TransactionContext.retrieveWrite().writeObject(path(projectKey), tagsFile);
        if (p.tags == null) return;
        var newTags = p.tags.stream()
                .map(t -> renamings != null && renamings.containsKey(t) ? renamings.get(t) : t)
                .filter(tagsFile.tags::containsKey).distinct().collect(Collectors.toList());
        // The comparison is ordered, and the project is saved only when its tags changed; distinct
        // merges two old tags renamed to one name.
        if (!newTags.equals(p.tags)) {
            p.tags = newTags;
            projectsService.save(p, com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
        }
    }

    /** What a global tag ("category:tag") becomes in the projects: a new reference and color, or no usage at all. */
    public static class GlobalTagUpdate {
        public final String newName;
        public final String color;
        public final boolean removeUsage;

        public GlobalTagUpdate(String newName, String color, boolean removeUsage) {
            this.newName = newName;
            this.color = color;
            this.removeUsage = removeUsage;
        }
    }

    /**
     * Rewrites the usages of global tags (keyed by their old "category:tag") in one project, in the
     * thread's write transaction: the project's tag list, the project, and every object of the project
     * stored with a "tags" list (datasets, recipes, managed folders, dashboards, ...).
     */
    public void updateGlobalTags(String projectKey, Map<String, GlobalTagUpdate> updates, AuthCtx authCtx) {
        RWTransaction t = TransactionContext.retrieveWrite();
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        TagsFile f = t.readObjectUnsafe(path(projectKey), TagsFile.class);
        // The list file is rewritten only when one of its keys is being updated.
        if (f != null && f.tags != null && f.tags.keySet().stream().anyMatch(updates::containsKey)) {
            Map<String, TagMeta> newTags = new LinkedHashMap<>();
            for (Map.Entry<String, TagMeta> e : f.tags.entrySet()) {
                GlobalTagUpdate u = updates.get(e.getKey());
                if (u == null) {
                    // put for renames and putIfAbsent for untouched tags make a renamed tag win
                    // over an untouched tag of the same name, whatever their order; a removed tag
                    // is simply left out.
                    newTags.putIfAbsent(e.getKey(), e.getValue());
                } else if (!u.removeUsage) {
                    TagMeta meta = new TagMeta();
                    meta.color = u.color;
                    // A renamed tag takes the update's color, not the color it had before.
                    newTags.put(u.newName, meta);
                }
            }
            f.tags = newTags;
            t.writeObject(path(projectKey), f);
        }
        // Null means the project's tags are unchanged, so the project is not saved.
        List<String> projectTags = rewriteTags(p.tags, updates);
        if (projectTags != null) {
            p.tags = projectTags;
            projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.SUMMARY_ONLY);
        }
        // The walk starts at the project folder with projectRoot true, so only the top-level
        // params.json is skipped; n counts changed object files, not the project.
        int n = rewriteObjectsTags(t, "projects/" + projectKey, updates, true);
        logger.infoV("Rewrote global tags of project %s (%d objects) as %s", projectKey, n, authCtx);
    }

    /** The tags rewritten, without repeats; null when none of them changes. */
    private static List<String> rewriteTags(List<String> tags, Map<String, GlobalTagUpdate> updates) {
        // Null when nothing changes lets callers skip the write. With [a, b, c], a renamed to c
        // and b removed, the result is [c]: a becomes c, b is dropped and c is not added twice.
        if (tags == null || tags.stream().noneMatch(updates::containsKey)) return null;
        List<String> ret = new ArrayList<>();
        for (String tag : tags) {
            GlobalTagUpdate u = updates.get(tag);
            String newTag = u == null ? tag : u.removeUsage ? null : u.newName;
            if (newTag != null && !ret.contains(newTag)) ret.add(newTag);
        }
        return ret;
    }

    /** Rewrites the top-level "tags" lists of the JSON files in the folder and its subfolders; answers how many changed. */
    private static int rewriteObjectsTags(RWTransaction t, String dir, Map<String, GlobalTagUpdate> updates, boolean projectRoot) {
        int changed = 0;
        for (String name : t.listNames(dir)) {
            String path = dir + "/" + name;
            // Any name not ending in .json is walked as a folder, with projectRoot false below the
            // top level.
            if (!name.endsWith(".json")) {
                changed += rewriteObjectsTags(t, path, updates, false);
                continue;
            }
            // The project itself is saved through the projects service
            if (projectRoot && name.equals("params.json")) continue;
            JsonElement e;
            try {
                // A file that fails to parse is logged and skipped, and the walk goes on.
                e = JSON.parse(t.readStringUnsafe(path), JsonElement.class);
            } catch (RuntimeException ex) {
                logger.warn("Skipping unreadable config file " + path, ex);
                continue;
            }
            // Only JSON objects whose top-level tags value is an array are touched.
            if (e == null || !e.isJsonObject() || !e.getAsJsonObject().has("tags") || !e.getAsJsonObject().get("tags").isJsonArray()) continue;
            List<String> tags = new ArrayList<>();
            for (JsonElement tag : e.getAsJsonObject().getAsJsonArray("tags")) {
                // Non-primitive entries are skipped, so a rewritten array no longer holds them.
                if (tag.isJsonPrimitive()) tags.add(tag.getAsString());
            }
            List<String> newTags = rewriteTags(tags, updates);
            if (newTags == null) continue;
            JsonArray arr = new JsonArray();
            newTags.forEach(arr::add);
            JsonObject o = e.getAsJsonObject();
            o.add("tags", arr);
            // The whole object is written back with only its tags replaced.
            t.writeObject(path, o);
            changed++;
        }
        return changed;
    }
}
