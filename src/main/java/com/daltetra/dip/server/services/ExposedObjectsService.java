package com.daltetra.dip.server.services;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;

/**
 * The objects a project shares with other projects (its {@code exposedObjects}), changed in the
 * thread's write transaction.
 */
@Service
public class ExposedObjectsService {
    @Autowired private ProjectsService projectsService;

    /** Adds the objects, or for objects already shared, the rules (target projects) they do not have. */
    public void addExposedObject(String projectKey, List<ExposedObject> toExpose) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        for (ExposedObject eo : toExpose) {
            if (eo.type == null || eo.localName == null) throw new IllegalArgumentException("An exposed object needs a type and a localName");
            ExposedObject existing = p.exposedObjects.objects.stream()
                    .filter(o -> o.type == eo.type && o.localName.equals(eo.localName)).findFirst().orElse(null);
            if (existing == null) {
                p.exposedObjects.objects.add(eo);
                continue;
            }
            for (ExposedObject.Rule r : eo.rules) {
                if (existing.rules.stream().noneMatch(er -> Objects.equals(er.targetProject, r.targetProject))) existing.rules.add(r);
            }
        }
        projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    /** Stops sharing every object with these projects; objects left with no target are no longer shared. */
    public void unshare(String projectKey, List<String> targetProjects) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        for (ExposedObject eo : p.exposedObjects.objects) eo.rules.removeIf(r -> targetProjects.contains(r.targetProject));
        p.exposedObjects.objects.removeIf(eo -> eo.rules.isEmpty());
        projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    /** Follows the rename of one of the project's objects in its sharing rules. */
    public void renameExposedObject(SerializedProject p, com.daltetra.dip.server.services.ITaggingService.TaggableType type, String oldName, String newName) {
        p.exposedObjects.objects.stream().filter(o -> o.type == type && oldName.equals(o.localName)).forEach(o -> o.localName = newName);
    }

    /** Whether the project lets users of other projects ask to share the object with them (quick sharing on its exposed object). */
    public boolean isQuickSharingEnabled(String projectKey, ITaggingService.TaggableType type, String id) {
        SerializedProject p = projectsService.getOrNullUnsafe(projectKey);
        return p != null && p.exposedObjects.objects.stream().anyMatch(o -> o.type == type && Objects.equals(o.localName, id) && o.quickSharingEnabled);
    }
}
