/*
 * Builds read-only views of a dataset for the data catalog's detail panel, from the stored project
 * and dataset and from values the caller has already worked out: authorizations, data stewards,
 * quality status and the collections that hold the dataset. AbstractDatasetDetails has what every
 * viewer gets. DiscoverableDatasetDetails adds nothing, while DatasetDetails adds schema,
 * partitioning, use and history for readers. The caller decides which form to build; the
 * constructors only copy and convert.
 */
package com.daltetra.dip.datacatalog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.dataquality.DataQualityDailyStatus;
import com.daltetra.dip.featurestore.Usages;
import com.daltetra.dip.partitioning.DimensionType;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.datasets.DatasetMetricsStatusService;
import com.daltetra.dip.server.services.ExposedObjectsService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.google.gson.JsonObject;

/**
 * Datasets as the data catalog's detail panel shows them.
 */
public class UIDataCatalog {
    /** A partitioning dimension of a dataset. */
    public static class DetailsDimension {
        public String name;
        public DimensionType type;

        public DetailsDimension(String name, DimensionType type) {
            this.name = name;
            this.type = type;
        }
    }

    /**
     * What any user who can see the dataset in the catalog is shown: no settings of it. The data
     * collections are those the caller can read; their total counts the others too.
     */
    public abstract static class AbstractDatasetDetails {
        public String projectKey;
        public String projectName;
        public String name;
        public String type;
        public String shortDesc;
        public String description;
        public List<String> tags;
        public ExposedObjectsService.ObjectAuthorizations objectAuthorizations;
        public PublicUser dataSteward;
        public PublicUser defaultDataSteward;
        public DataQualityDailyStatus dataQualityStatus;
        /**
         * Held as UIDataCollection list items rather than as the collections themselves.
         */
        public List<UIDataCollection.ListItemWithDetails> dataCollections;
        /**
         * Taken as given; the constructor never checks it against the size of dataCollections.
         */
        public int totalDataCollectionsCount;

        protected AbstractDatasetDetails(SerializedProject project, SerializedDataset dataset,
                                         ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward,
                                         PublicUser defaultDataSteward, DataQualityDailyStatus dataQualityStatus,
                                         List<DataCollection> dataCollections, int totalDataCollectionsCount) {
            // The project key comes from the dataset rather than the project, so it is set even
            // when project is null.
            this.projectKey = dataset.projectKey;
            // A null project leaves only projectName null.
            this.projectName = project == null ? null : project.name;
            this.name = dataset.name;
            this.type = dataset.type;
            this.shortDesc = dataset.shortDesc;
            this.description = dataset.description;
            // The dataset's own tag list, not a copy.
            this.tags = dataset.tags;
            this.objectAuthorizations = objectAuthorizations;
            this.dataSteward = dataSteward;
            this.defaultDataSteward = defaultDataSteward;
            this.dataQualityStatus = dataQualityStatus;
            // dataCollections must not be null, or the stream call throws NullPointerException; an
            // empty list gives an empty list.
            this.dataCollections = dataCollections.stream().map(UIDataCollection.ListItemWithDetails::new).collect(Collectors.toList());
            this.totalDataCollectionsCount = totalDataCollectionsCount;
        }
    }

    /** A dataset the caller may only discover. */
    public static class DiscoverableDatasetDetails extends AbstractDatasetDetails {
        /**
         * Has the same fields as the base; its type alone marks a dataset the caller may only
         * discover.
         */
        public DiscoverableDatasetDetails(SerializedProject project, SerializedDataset dataset,
                                          ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward,
                                          PublicUser defaultDataSteward, DataQualityDailyStatus dataQualityStatus,
                                          List<DataCollection> dataCollections, int totalDataCollectionsCount) {
            super(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus, dataCollections,
                    totalDataCollectionsCount);
        }
    }

    /**
     * A dataset the caller may read: also its schema, partitioning, use and history. The inputs and
     * outputs (all the flow upstream and downstream of it) and the creation and last change come from
     * the catalog's index when it has the dataset; the dates are the dataset's own until then.
     */
    public static class DatasetDetails extends AbstractDatasetDetails {
        /**
         * The dataset's schema object itself, shared rather than copied.
         */
        public JsonObject schema;
        public boolean partitioned;
        public List<DetailsDimension> partitioningDimensions;
        public boolean featureGroup;
        public InterestsInternalDB.Interest interest;
        public boolean canExportData;
        public DatasetMetricsStatusService.DatasetSummaryStatus status;
        public Usages usages;
        /** The start of the last successful build; -1 if there is none. */
        public long lastBuildTime;
        /**
         * Null when the dataset has no creation tag.
         */
        public Long creationDate;
        /**
         * createdBy and lastModifiedBy are never set by the constructor; the code that builds the
         * details fills them.
         */
        public PublicUser createdBy;
        public Long lastModificationDate;
        public PublicUser lastModifiedBy;
        /**
         * The flow around the dataset grouped by object type; the constructor leaves both maps
         * unset.
         */
        public Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> splitInputsByType;
        public Map<ITaggingService.TaggableType, List<TaggableObjectsService.TaggableObjectRefWithName>> splitOutputsByType;

        public DatasetDetails(SerializedProject project, SerializedDataset dataset,
                              ExposedObjectsService.ObjectAuthorizations objectAuthorizations, PublicUser dataSteward,
                              PublicUser defaultDataSteward, InterestsInternalDB.Interest interest, boolean canExportData,
                              DatasetMetricsStatusService.DatasetSummaryStatus status, Usages usages,
                              List<DetailsDimension> partitioningDimensions, long lastBuildTime,
                              DataQualityDailyStatus dataQualityStatus, List<DataCollection> dataCollections,
                              int totalDataCollectionsCount) {
            super(project, dataset, objectAuthorizations, dataSteward, defaultDataSteward, dataQualityStatus, dataCollections,
                    totalDataCollectionsCount);
            this.schema = dataset.schema;
            // Asked of the dataset itself; partitioningDimensions is passed in separately and is
            // not checked against it.
            this.partitioned = dataset.isPartitioned();
            this.partitioningDimensions = partitioningDimensions;
            this.featureGroup = dataset.featureGroup;
            this.interest = interest;
            this.canExportData = canExportData;
            this.status = status;
            this.usages = usages;
            this.lastBuildTime = lastBuildTime;
            // The creation tag's own last-modified time stands as the creation date; a missing tag
            // gives null instead of failing.
            this.creationDate = dataset.creationTag == null ? null : dataset.creationTag.getLastModifiedOn();
            // Same for the version tag, which gives the date of the last change.
            this.lastModificationDate = dataset.versionTag == null ? null : dataset.versionTag.getLastModifiedOn();
        }
    }
}
