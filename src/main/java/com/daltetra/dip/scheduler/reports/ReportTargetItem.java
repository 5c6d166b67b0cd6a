/*
 * Describes the things a report can refer to as one abstract type with no members and a subclass
 * per kind. Code tells the kinds apart by runtime type and then reads their public fields, which
 * only the constructors set and nothing checks. The macro runner builds the file, folder-file,
 * URL, JSON, HTML and table kinds from a macro's returned value, and stores one in its result's
 * data field.
 */
package com.daltetra.dip.scheduler.reports;

import com.google.gson.JsonObject;

/**
 * Something a run produced that a report can point at or carry: a file, a file of a managed folder,
 * a URL, a JSON object, HTML or a result table.
 */
public abstract class ReportTargetItem {
    /** A file kept in the run's folder: its path there, and its mime type. */
    public static class KeptFileItem extends ReportTargetItem {
        /**
         * Relative to the run's folder: the macro runner turns an absolute path into one relative
         * to that folder, and keeps a relative path as the macro gave it.
         */
        public String path;
        public String mimeType;

        public KeptFileItem(String path, String mimeType) {
            this.path = path;
            this.mimeType = mimeType;
        }
    }

    /**
     * A file inside a managed folder, named by project key, folder id and its path within the
     * folder; the macro runner takes the run's project key when the macro gives none.
     */
    public static class ManagedFolderFileItem extends ReportTargetItem {
        public String projectKey;
        public String folderId;
        public String itemPath;

        public ManagedFolderFileItem(String projectKey, String folderId, String itemPath) {
            this.projectKey = projectKey;
            this.folderId = folderId;
            this.itemPath = itemPath;
        }
    }

    public static class UrlItem extends ReportTargetItem {
        /**
         * Whatever string the macro returned, taken as is.
         */
        public String url;

        public UrlItem(String url) {
            this.url = url;
        }
    }

    public static class JsonObjectItem extends ReportTargetItem {
        public JsonObject object;

        public JsonObjectItem(JsonObject object) {
            this.object = object;
        }
    }

    public static class InlineHtmlItem extends ReportTargetItem {
        /**
         * The HTML text itself, not a path to it.
         */
        public String data;

        public InlineHtmlItem(String data) {
            this.data = data;
        }
    }

    /** A table: {@code columns} and {@code records}, as the run gave it. */
    public static class InlineResultTableItem extends ReportTargetItem {
        public JsonObject table;

        public InlineResultTableItem(JsonObject table) {
            this.table = table;
        }
    }

    /** A partition of a dataset ({@code NA} for a dataset with none). */
    public static class DatasetPartitionItem extends ReportTargetItem {
        public String projectKey;
        public String datasetName;
        public String partition;

        public DatasetPartitionItem(String projectKey, String datasetName, String partition) {
            this.projectKey = projectKey;
            this.datasetName = datasetName;
            this.partition = partition;
        }
    }

    /** A bundle of a project (design or published). */
    public static class BundleItem extends ReportTargetItem {
        public String projectKey;
        public String bundleId;

        public BundleItem(String projectKey, String bundleId) {
            this.projectKey = projectKey;
            this.bundleId = bundleId;
        }
    }

    /** An API service of a project, or a published API service (no project key). */
    public static class LambdaServiceItem extends ReportTargetItem {
        public String projectKey;
        public String serviceId;

        public LambdaServiceItem(String projectKey, String serviceId) {
            this.projectKey = projectKey;
            this.serviceId = serviceId;
        }
    }

    /** A deployment of a deployer. */
    public static class DeploymentItem extends ReportTargetItem {
        public String deploymentId;

        public DeploymentItem(String deploymentId) {
            this.deploymentId = deploymentId;
        }
    }
}
