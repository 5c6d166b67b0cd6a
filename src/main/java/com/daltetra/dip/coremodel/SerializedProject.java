package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ITaggingService;

/**
 * A project's settings, stored as {@code config/projects/<KEY>/params.json}.
 */
public class SerializedProject {
    public String projectKey;
    public String name;
    public String owner;
    public List<PermissionItem> permissions = new ArrayList<>();
    public DashboardAuthorizations dashboardAuthorizations = new DashboardAuthorizations();
    public String description;

    /** The objects that dashboard readers (READ_DASHBOARDS) may use, and how. */
    public static class DashboardAuthorizations {
        /** Every object of the project may be read. */
        public boolean allAuthorized;
        public List<ReaderAuthorization> authorizations = new ArrayList<>();
    }

    public static class ReaderAuthorization {
        public enum Mode { READ, WRITE, RUN }

        public ObjectRef objectRef;
        public List<Mode> modes = new ArrayList<>();

        public static class ObjectRef {
            public ITaggingService.TaggableType objectType;
            public String objectId;
        }
    }

    public ProjectSettings settings = new ProjectSettings();

    public static class ProjectSettings {
        /** Whether the project's repository works with remotes; null means no. */
        public Boolean useRemoteGit;
    }

    /** Rights given on the project to a group, a user, or a user still to come (by email). */
    public static class PermissionItem {
        public String group;
        public String user;
        public String pendingUserEmail;
        public List<ProjectLevelPrivilegeType> privileges = new ArrayList<>();

        /** Whether the item gives the right, directly or through a larger one. */
        public boolean grants(ProjectLevelPrivilegeType type) {
            if (privileges.contains(ProjectLevelPrivilegeType.ADMIN) || privileges.contains(type)) return true;
            return type == ProjectLevelPrivilegeType.READ_CONF && privileges.contains(ProjectLevelPrivilegeType.WRITE_CONF);
        }
    }

    /** On an automation node, the bundle whose contents the project runs; null if none was activated. */
    public ActiveBundleState activeBundleState;

    public static class ActiveBundleState {
        public String bundleId;
        public long activatedOn;
        public String activatedBy;
    }
}
