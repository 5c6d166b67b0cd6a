/*
 * Holds a project's stored settings as public fields grouped into nested types: permissions,
 * dashboard access, app and bundle state, exposed objects and general settings. Most collections
 * and nested settings start non-null and empty, so a newly constructed project already has its
 * whole shape. Behaviour is limited to privilege checks in PermissionItem, lookup of share targets
 * in ProjectExposedObjects, and the TaggableObject identity methods, where the project key serves
 * as the id.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.utils.JSON;

/**
 * A project's settings, stored as {@code config/projects/<KEY>/params.json}.
 */
public class SerializedProject extends TaggableObject {
    public String projectKey;
    public String name;
    public String owner;
    /**
     * grants() looks at a single item only, never at the whole list.
     */
    public List<PermissionItem> permissions = new ArrayList<>();
    public DashboardAuthorizations dashboardAuthorizations = new DashboardAuthorizations();

    /** The objects that dashboard readers (READ_DASHBOARDS) may use, and how. */
    public static class DashboardAuthorizations {
        /** Every object of the project may be read. */
        public boolean allAuthorized;
        /**
         * One entry per object, with the modes allowed on it; the list starts empty.
         */
        public List<ReaderAuthorization> authorizations = new ArrayList<>();
    }

    public static class ReaderAuthorization {
        /**
         * READ, WRITE and RUN are separate modes, and one entry can hold several of them.
         */
        public enum Mode { READ, WRITE, RUN }

        public ObjectRef objectRef;
        public List<Mode> modes = new ArrayList<>();

        public static class ObjectRef {
            public ITaggingService.TaggableType objectType;
            public String objectId;
        }
    }

    /**
     * Starts as a ProjectSettings whose JSON parts are empty objects and whose
     * limitedVisibilityEnabled is INHERIT.
     */
    public ProjectSettings settings = new ProjectSettings();

    /** Rights given on the project to a group, a user, or a user still to come (by email). */
    public static class PermissionItem {
        public String group;
        public String user;
        public String pendingUserEmail;
        public List<ProjectLevelPrivilegeType> privileges = new ArrayList<>();

        /** Whether the item gives the right, directly or through a larger one. */
        public boolean grants(ProjectLevelPrivilegeType type) {
            // ADMIN implies every privilege. Example: privileges [WRITE_CONF] grant WRITE_CONF and
            // READ_CONF but not ADMIN, and [ADMIN] grants anything asked for.
            if (privileges.contains(ProjectLevelPrivilegeType.ADMIN) || privileges.contains(type)) return true;
            // WRITE_CONF implies READ_CONF; no other implication is coded.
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

    public enum PermissionsVersion { V1, V2, LEGACY }
    public enum ProjectAppType { REGULAR, APP_TEMPLATE, APP_INSTANCE }

    /**
     * No default: null until set, unlike projectAppType, which starts as REGULAR.
     */
    public PermissionsVersion permissionsVersion;
    public ProjectAppType projectAppType = ProjectAppType.REGULAR;
    /** For an app instance: the key of the app template project it was made from. */
    public String instantiatedFromApp;
    /** For an app instance: the id of the app it was made from (its template's manifest id). */
    public String generatingAppId;
    /** For an app instance: made for a short use (e.g. an app run as a recipe); null means no. */
    public Boolean isTemporaryAppInstance;
    /** For an app instance: the full id of what asked for it, as the instantiation gave it. */
    public String appInstanceCreatorFullId;

    public enum ProjectType { REGULAR, BUSINESS_APP }

    /** BUSINESS_APP: an instance of a business app, made from the app's bundle. */
    public ProjectType projectType = ProjectType.REGULAR;
    public String businessAppId;
    public String businessAppVersion;
    /**
     * A LinkedHashMap, so custom fields keep the order they were put in.
     */
    public java.util.Map<String, com.google.gson.JsonElement> customFields = new java.util.LinkedHashMap<>();
    public String projectStatus;
    public String imgColor;
    /**
     * Boxed types: null means not set, which is distinct from 0 or false.
     */
    public Integer imgPattern;
    public Boolean showInitials;
    /**
     * Starts empty rather than null, so getProjectsExposedTo can be called on a new project.
     */
    public ProjectExposedObjects exposedObjects = new ProjectExposedObjects();
    public ProbesSet metrics;
    public ChecksSet metricsChecks;
    public BundleContainerSettings bundleContainerSettings;
    public BundleExporterSettings bundleExporterSettings;
    public AdditionalDashboardUsers additionalDashboardUsers = new AdditionalDashboardUsers();

    public static class ProjectSettings {
        /** Whether the project's repository works with remotes; null means no. */
        public Boolean useRemoteGit;
        /** Scenario triggers of the project do not fire on their own. */
        public boolean disableAutomaticTriggers;
        /**
         * Raw JSON settings kept as they are; they start as empty objects.
         */
        public com.google.gson.JsonObject flowBuildSettings = new com.google.gson.JsonObject();
        public com.google.gson.JsonObject recipeEnginesPreferences = new com.google.gson.JsonObject();
        public com.google.gson.JsonObject codeEnvs = new com.google.gson.JsonObject();
        public com.google.gson.JsonObject container = new com.google.gson.JsonObject();
        /** The cluster the project's work runs on ({@code clusterId}); none when empty. */
        public com.google.gson.JsonObject cluster = new com.google.gson.JsonObject();
        /** Whether users outside the project's permissions may see that it exists; INHERIT follows the instance's setting. */
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
    }

    /** The project's objects that other projects may use, with the rules of that sharing. */
    public static class ProjectExposedObjects {
        public List<ExposedObject> objects = new ArrayList<>();

        /** The keys of the projects the object is shared to. */
        public List<String> getProjectsExposedTo(ITaggingService.TaggableType type, String localName) {
            // Every matching entry adds its rules' targets, in order, with duplicates kept.
            // Example: two entries for the same dataset with targets [A] and [A, B] give [A, A,
            // B]. No match gives an empty list.
            List<String> ret = new ArrayList<>();
            for (ExposedObject o : objects) {
                // The type is compared by identity as an enum and localName with equals. An entry
                // with a null localName throws once its type matches.
                if (o.type == type && o.localName.equals(localName)) {
                    for (ExposedObject.Rule r : o.rules) ret.add(r.targetProject);
                }
            }
            return ret;
        }

        @Override
        public boolean equals(Object o) {
            // Equality compares the JSON form of both objects, so two holders with the same
            // objects in the same order are equal. hashCode hashes that same JSON, which keeps the
            // two methods consistent.
            return o instanceof ProjectExposedObjects && JSON.jsonEquals(this, o);
        }

        @Override
        public int hashCode() {
            return JSON.json(this).hashCode();
        }
    }

    /** Users outside the instance's user list who may read the project's dashboards. */
    public static class AdditionalDashboardUsers {
        public List<AdditionalDashboardUser> users = new ArrayList<>();
    }

    public static class AdditionalDashboardUser {
        public String login;
    }

    /** The project's checklists (its to-do lists). */
    public static class Checklists {
        public List<Checklist> checklists = new ArrayList<>();
    }

    /**
     * Starts as an empty Checklists holder, not null, on construction.
     */
    public Checklists checklists = new Checklists();

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.PROJECT;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    /** A project's id is its key. */
    @Override
    public String getId() {
        // The key, not the name, identifies the project; getDisplayName gives the name.
        return projectKey;
    }

    @Override
    public String getDisplayName() {
        return name;
    }
}
