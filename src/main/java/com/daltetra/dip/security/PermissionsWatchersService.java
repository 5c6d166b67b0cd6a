/*
 * Watches who can reach a project by taking snapshots of every principal with some access to it.
 * Each snapshot reads the project through ProjectsService and turns its owner and permission items
 * into prefixed strings. The prefixes keep users, groups and pending invitations from colliding in
 * one set. The PermissionsWatcher handed out holds the snapshot lambda and calls back reportChange
 * when the two snapshots differ. reportChange then logs the difference and publishes it as a
 * ProjectAccessChangedEvent.
 */
package com.daltetra.dip.security;

import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;

/**
 * Watches changes of who may access projects, and publishes them as {@code project-access-changed}
 * events on {@link PubSubService}.
 */
@Service
public class PermissionsWatchersService {
    private static final DKULogger logger = DKULogger.getLogger("dku.security.watchers");

    @Autowired private ProjectsService projectsService;
    @Autowired private PubSubService pubSubService;

    /** A change of the users and groups that have some access to a project. */
    public static class ProjectAccessChangedEvent extends BackendEvent {
        public final String projectKey;
        /**
         * TreeSet keeps gained and lost sorted, so the log line and the published event list
         * entries in a stable order.
         */
        public final Set<String> gained = new TreeSet<>();
        public final Set<String> lost = new TreeSet<>();

        ProjectAccessChangedEvent(String projectKey) {
            super("project-access-changed");
            this.projectKey = projectKey;
        }
    }

    /** Starts watching, in the thread's transaction; a project that does not exist yet has no accessor. */
    public PermissionsWatcher startProjectWatch(String projectKey) {
        // The watcher keeps this lambda and runs it again at stop, so both snapshots use the same
        // lookup.
        return new PermissionsWatcher(projectKey, () -> accessors(projectKey), this);
    }

    private Set<String> accessors(String projectKey) {
        Set<String> ret = new TreeSet<>();
        SerializedProject p = projectsService.getOrNullUnsafe(projectKey);
        // A missing project yields an empty set, so a project created during the watch reports
        // every accessor as gained.
        if (p == null) return ret;
        if (p.owner != null) ret.add("user:" + p.owner);
        for (SerializedProject.PermissionItem i : p.permissions) {
            // Items with no privileges grant nothing and are skipped. An item with several of
            // user, group and pending email adds one entry for each.
            if (i == null || i.privileges.isEmpty()) continue;
            if (i.user != null) ret.add("user:" + i.user);
            if (i.group != null) ret.add("group:" + i.group);
            if (i.pendingUserEmail != null) ret.add("pending:" + i.pendingUserEmail);
        }
        return ret;
    }

    void reportChange(String projectKey, Set<String> before, Set<String> after) {
        ProjectAccessChangedEvent e = new ProjectAccessChangedEvent(projectKey);
        // Example: before {group:g, user:a} and after {user:a, user:b} give gained [user:b] and
        // lost [group:g].
        after.stream().filter(a -> !before.contains(a)).forEach(e.gained::add);
        before.stream().filter(a -> !after.contains(a)).forEach(e.lost::add);
        logger.info("Access to project " + projectKey + " changed: gained " + e.gained + ", lost " + e.lost);
        pubSubService.publish(e);
    }
}
