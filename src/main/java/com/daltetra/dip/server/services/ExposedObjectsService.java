/*
 * Edits and reads a project's list of exposed objects, each identified by type and local name and
 * carrying rules that name target projects. The mutating methods load the project, change
 * exposedObjects in place and save with an edit subtype limited to local settings and exposure.
 * renameExposedObject only changes the given project object and leaves saving to its caller. The
 * read methods combine the list with permission checks to report what a caller may do and which
 * target projects the caller can see.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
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
            // Validation happens per object inside the loop. An invalid object after valid ones
            // throws before save is reached, so the earlier additions are not saved by this call.
            if (eo.type == null || eo.localName == null) throw new IllegalArgumentException("An exposed object needs a type and a localName");
            // An existing entry matches on the same type and the same local name.
            ExposedObject existing = p.exposedObjects.objects.stream()
                    .filter(o -> o.type == eo.type && o.localName.equals(eo.localName)).findFirst().orElse(null);
            if (existing == null) {
                // A new object is stored as given, rules included, without the per-target
                // duplicate check below.
                p.exposedObjects.objects.add(eo);
                continue;
            }
            for (ExposedObject.Rule r : eo.rules) {
                // Rules are merged by target project only, so an incoming rule for a target
                // already present is dropped even if its other settings differ. For example,
                // existing targets {A} plus incoming {A, B} leaves {A, B}.
                if (existing.rules.stream().noneMatch(er -> Objects.equals(er.targetProject, r.targetProject))) existing.rules.add(r);
            }
        }
        projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    /** Stops sharing every object with these projects; objects left with no target are no longer shared. */
    public void unshare(String projectKey, List<String> targetProjects) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        // Matching rules are removed from every object first, then objects whose rule list is
        // empty are dropped. Objects that had no rules before the call are dropped as well.
        for (ExposedObject eo : p.exposedObjects.objects) eo.rules.removeIf(r -> targetProjects.contains(r.targetProject));
        p.exposedObjects.objects.removeIf(eo -> eo.rules.isEmpty());
        projectsService.save(p, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
    }

    /** Follows the rename of one of the project's objects in its sharing rules. */
    public void renameExposedObject(SerializedProject p, com.daltetra.dip.server.services.ITaggingService.TaggableType type, String oldName, String newName) {
        // Every entry of that type with the old name is renamed; nothing is saved here.
        p.exposedObjects.objects.stream().filter(o -> o.type == type && oldName.equals(o.localName)).forEach(o -> o.localName = newName);
    }

    /** Whether the project lets users of other projects ask to share the object with them (quick sharing on its exposed object). */
    public boolean isQuickSharingEnabled(String projectKey, ITaggingService.TaggableType type, String id) {
        SerializedProject p = projectsService.getOrNullUnsafe(projectKey);
        // Unlike the other methods, this answers false for a missing project instead of throwing.
        return p != null && p.exposedObjects.objects.stream().anyMatch(o -> o.type == type && Objects.equals(o.localName, id) && o.quickSharingEnabled);
    }

    /**
     * Injected lazily: Spring supplies a proxy and resolves the real bean on the first call.
     */
    @Autowired @Lazy private IPermissionsService permissionsService;

    /** What the caller may do with an object of a project, and the projects it is shared to. */
    public static class ObjectAuthorizations {
        public boolean canRead;
        public boolean canManageExposedElements;
        public boolean canShareToWorkspaces;
        public boolean canPublishToDataCollections;
        public List<String> exposedTo = new ArrayList<>();
    }

    /** Read in the thread's transaction; 404 if the project does not exist. */
    public ObjectAuthorizations getObjectAuthorizations(String projectKey, String objectId, ITaggingService.TaggableType type, AuthCtx authCtx) {
        SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
        ObjectAuthorizations ret = new ObjectAuthorizations();
        // canRead is checked on the object itself, regardless of context, while the three flags
        // below are project-level privileges on p.
        ret.canRead = projectsService.hasPermissionRegardlessOfContext(authCtx, projectKey, type, objectId, SerializedProject.ReaderAuthorization.Mode.READ);
        ret.canManageExposedElements = permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.MANAGE_EXPOSED_ELEMENTS);
        ret.canShareToWorkspaces = permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.SHARE_TO_WORKSPACES);
        ret.canPublishToDataCollections = permissionsService.hasProjectPrivilege(authCtx, p, Privileges.ProjectLevelPrivilegeType.PUBLISH_TO_DATA_COLLECTIONS);
        ret.exposedTo = p.exposedObjects.getProjectsExposedTo(type, objectId);
        return ret;
    }

    /** The projects the object is shared to, read in the thread's transaction; projects that no longer exist are left out. */
    public Usages getUsages(AuthCtx authCtx, String projectKey, String objectId, ITaggingService.TaggableType type) {
        Usages ret = new Usages();
        // Targets that no longer exist count in neither total. The others are listed by name when
        // the caller has any access to them and only counted otherwise, so the names of
        // inaccessible projects are not returned.
        for (String target : projectsService.getMandatoryUnsafe(projectKey).exposedObjects.getProjectsExposedTo(type, objectId)) {
            SerializedProject tp = projectsService.getOrNullUnsafe(target);
            if (tp == null) continue;
            if (permissionsService.hasAnyProjectAccess(authCtx, target)) {
                ret.projectsWithAccess.add(new Usages.ProjectUsage(target, tp.name));
            } else {
                ret.projectsWithoutAccessCount++;
            }
        }
        return ret;
    }
}
