/*
 * Builds, once per instance, an index from external database tables to the datasets in every
 * project that point at them, then answers per-table queries with the related projects, datasets,
 * recipes and contributors. The constructor injects the services, takes one snapshot of the global
 * flow graph and fills the index, so later queries see datasets and recipes as they were at
 * construction. getRelatedItems collects project and dataset items inside a read transaction, then
 * fills in contributors and recipes after that transaction has closed, through
 * UnfinishedItemsDataset handles. A dataset shared to other projects is reported again under each
 * receiving project, marked foreign.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.iceberg.IcebergDatasetHandler;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler.AbstractSQLConfig;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsDataset;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsExposedProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsRecipe;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsResponse;
import com.daltetra.dip.sql.SQLUtils.SQLTable;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.timelines.TimelinesInternalDB;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class IndexingSessionContextData {

    @Autowired
    private UsersService usersService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ProjectsService projectsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private TimelinesInternalDB timelinesDB;

    /**
     * Global flow graph captured in buildRelatedDatasetsCache and never refreshed; used only to
     * find the recipes around a dataset.
     */
    private FlowGraph flowGraph;

    /**
     * Keyed by connection, catalog, schema and table; several datasets, even in different
     * projects, can share one key and end up in the same list.
     */
    private Map<DatabaseObjectKey, TableRelatedDatasets> relatedDatasetsCache;

    /**
     * The map must exist and the services must be injected before buildRelatedDatasetsCache runs,
     * since it uses both; with the calls reordered the service fields would still be null.
     */
    public IndexingSessionContextData() throws Exception {
        relatedDatasetsCache = new HashMap<>();
        SpringUtils.getInstance().autowire(this);
        buildRelatedDatasetsCache();
    }

    /**
     * Returns an empty response for a table no dataset maps to. Example: table T read by dataset d
     * in project A and d shared to project B gives projects A and B, with d under A as a local
     * item and under B as a foreign item whose exposedFromProjectKey is A.
     */
    public DSSItemsResponse getRelatedItems(ExternalTable table) throws Exception {
        DSSItemsResponse itemsResponse = new DSSItemsResponse();

        TableRelatedDatasets relatedDatasets = relatedDatasetsCache.get(table.key);

        if (relatedDatasets == null) {
            return itemsResponse;
        }

        List<UnfinishedItemsDataset> unfinishedItemsDatasets = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()){
            Map<String, DSSItemsProject> builtProjectItems = new HashMap<>();
            // Project items are built first so that each dataset can be attached to its project's
            // entry below; projects that no longer load are logged and left out.
            for (String relatedProjectKey : relatedDatasets.getDistinctProjectKeysIncludingExposed()) {
                SerializedProject sp = projectsService.getOrNullUnsafe(relatedProjectKey);
                if (sp == null) {
                    logger.warnV("External table [%s] is related to a deleted project [%s]", table.key, relatedProjectKey);
                    continue;
                }
                builtProjectItems.put(sp.projectKey, new DSSItemsProject(sp.name, sp.projectKey));
            }

            for (AnyLoc loc : relatedDatasets.datasetLocs) {
                SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(loc);

                // First copy goes under the dataset's own project.
                unfinishedItemsDatasets.add(addUnfinishedItemsDataset(builtProjectItems, sd, loc.getProjectKey()));

                SerializedProject containingSP = projectsService.getMandatoryUnsafe(loc.getProjectKey());
                for (String exposedToProjectKey : containingSP.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, loc.getId())) {
                    // Skipping here keeps addUnfinishedItemsDataset from looking up a project
                    // entry that was left out above as deleted.
                    if (builtProjectItems.get(exposedToProjectKey) == null) {
                        // Project exposed to was not found earlier => don't report
                        continue;
                    }
                    unfinishedItemsDatasets.add(addUnfinishedItemsDataset(builtProjectItems, sd, exposedToProjectKey));
                }
            }
            itemsResponse.projects.addAll(builtProjectItems.values());
        }
        // Runs after the read transaction is closed, because finishing queries the timelines DB
        // and opens its own read transactions for user lookups.
        finishItemsDatasets_NT(unfinishedItemsDatasets);

        return itemsResponse;
    }

    /**
     * Asserts that no transaction is attached to the current thread, so it can only be called
     * outside a transaction block.
     */
    private void finishItemsDatasets_NT(List<UnfinishedItemsDataset> itemsDatasetsToFinish) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        for (UnfinishedItemsDataset itemsDatasetToFinish : itemsDatasetsToFinish) {
            itemsDatasetToFinish.finish();
        }
    }

    /**
     * The same DSSItemsDataset object goes into the project's list and into the returned handle,
     * so finishing the handle later fills in the response in place.
     */
    private UnfinishedItemsDataset addUnfinishedItemsDataset(Map<String, DSSItemsProject> builtProjectItems, SerializedDataset sd, String projectKey) throws Exception {
        DSSItemsDataset datasetItems = makeUnfinishedItemsDataset(projectKey, sd);
        builtProjectItems.get(projectKey).datasets.add(datasetItems);
        return new UnfinishedItemsDataset(projectKey, sd, datasetItems);
    }

    /**
     * Holds what is needed to complete one dataset item once no transaction is open: its
     * contributors and its recipes in one project.
     */
    private class UnfinishedItemsDataset {
        final String projectKey;
        final SerializedDataset sd;
        final DSSItemsDataset datasetItemToFinish;
        final boolean fetchContributors;

        private UnfinishedItemsDataset(String projectKey, SerializedDataset sd, DSSItemsDataset datasetItemToFinish) {
            this.projectKey = projectKey;
            this.sd = sd;
            this.datasetItemToFinish = datasetItemToFinish;
            // foreign is set only when the item is listed under a project other than the dataset's
            // own, so shared copies get no contributor lookup.
            this.fetchContributors = !datasetItemToFinish.foreign;
        }

        void finish() throws IOException {
            if (fetchContributors) {
                datasetItemToFinish.contributors = getObjectContributors(TaggableType.DATASET, projectKey, sd.name);
            }
            // Recipes are always fetched, for local and foreign copies alike, but only those
            // belonging to projectKey are kept.
            datasetItemToFinish.recipes = retrieveRecipesForDatasetInProject(projectKey, sd);
        }

        private List<DSSItemsRecipe> retrieveRecipesForDatasetInProject(String inProject, SerializedDataset sd) throws IOException {
            List<DSSItemsRecipe> result = new ArrayList<>();

            // The graph node is found through the dataset's home project, while recipes are
            // filtered by inProject, so a foreign copy lists the receiving project's recipes that
            // use the shared dataset; with no node in the snapshot the list stays empty.
            FlowDataset fd = flowGraph.getDataset(sd.projectKey, sd.name);

            if (fd != null) {
                // Taking the predecessors and successors of the FlowDataset, representing all recipes taking the
                // dataset as an input and all recipes taking the dataset as an output
                for (GraphNode gn : Iterables.concat(fd.getSuccessors(), fd.getPredecessors())) {
                    // Neighbours that are not recipes are skipped.
                    if (gn instanceof FlowRecipe) {
                        SerializedRecipe sr = ((FlowRecipe) gn).getModel();
                        if (sr.projectKey.equals(inProject)) {
                            DSSItemsRecipe res = new DSSItemsRecipe();
                            res.name = sr.name;
                            res.contributors = getObjectContributors(sr.getTaggableType(), sr.getProjectKey(), sr.getId());
                            res.type = sr.type;
                            result.add(res);
                        }
                    }
                }
            }
            return result;
        }

    }


    /**
     * Dataset locations that all resolve to one external table key.
     */
    private class TableRelatedDatasets {
        List<AnyLoc> datasetLocs = new ArrayList<>();

        Set<String> getDistinctProjectKeys() {
            Set<String> ret = new HashSet<>();
            for (AnyLoc loc : datasetLocs) {
                ret.add(loc.getProjectKey());
            }
            return ret;
        }

        /**
         * The set removes duplicates, so a project that both owns a dataset and receives another
         * one appears once; keys of deleted projects can be returned and are filtered by the
         * caller.
         */
        Set<String> getDistinctProjectKeysIncludingExposed() throws IOException {
            Set<String> ret = getDistinctProjectKeys();

            for (AnyLoc loc : datasetLocs) {
                SerializedProject sp = projectsService.getMandatoryUnsafe(loc.getProjectKey());
                ret.addAll(sp.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, loc.getId()));
            }

            return ret;
        }
    }

    /**
     * The graph and project list come from one short read transaction, then each project's
     * datasets are read in a transaction of their own. Three kinds of dataset are mapped: SQL
     * tables, Hive-readable datasets and file-based tabular datasets through Iceberg; others get
     * no key.
     */
    private void buildRelatedDatasetsCache() throws Exception {
        List<String> projectKeys = null;

        try (Transaction t = transactionService.beginRead()){
            this.flowGraph = flowGraphService.getGlobalGraphUnsafe(true);
            projectKeys = projectsService.listKeys();
        }

        for (String projectKey : projectKeys) {
            try (Transaction t = transactionService.beginRead()){
                for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                    try {
                        DatabaseObjectKey dok = null;
                        // The checks are tried in order, so a dataset that is an SQL table is
                        // never tested as Hive or file-based.
                        if (DatasetInspector.isSQLTable(sd)) {
                            AbstractSQLConfig config = sd.getParamsAs(AbstractSQLConfig.class).getResolved(projectKey);
                            dok = new DatabaseObjectKey(config.connection, config.catalog, config.schema, config.table);
                        } else if (DatasetInspector.canHiveTable(sd)) {
                            SQLTable htr = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(sd));
                            // Hive datasets are keyed on the virtual "@virtual(hive-jdbc)" connection
                            dok = new DatabaseObjectKey("@virtual(hive-jdbc):" + htr.getSchemaNullIfBlank(), htr.getCatalog(), htr.getSchemaNullIfBlank(), htr.getTable());
                        } else if (DatasetInspector.isFSBasedTabular(sd)) {
                            // The handler is closed right after the table identifier is resolved;
                            // the key uses the dataset's connection, no catalog and the quoted
                            // namespace as schema.
                            try (IcebergDatasetHandler handler = new IcebergDatasetHandler(DSSAuthCtx.newNone(), Dataset.fromSerializedUnsafe(sd))) {
                                TableIdentifier tableId = handler.resolveTableIdentifier();
                                dok = new DatabaseObjectKey(sd.getParams().getConnection(), /* catalog ignored */null, new IcebergUtils().namespaceToQuotedString(tableId.namespace()), tableId.name());
                            }
                        }
                        // A null key means the dataset type is not mapped, and it is left out of
                        // the index.
                        if (dok != null) {
                            TableRelatedDatasets trd = relatedDatasetsCache.get(dok);
                            if (trd == null) {
                                trd = new TableRelatedDatasets();
                                relatedDatasetsCache.put(dok, trd);
                            }
                            trd.datasetLocs.add(new AnyLoc(projectKey, sd.name));
                        }
                    } catch (Throwable th) {
                        // Any failure for one dataset, including errors, is logged and the loop
                        // goes on, so one unreadable dataset does not stop the index from being
                        // built.
                        logger.warn("Failed to build mapping for dataset" + sd.projectKey + "." + sd.name + ": " + ExceptionUtils.getMessageWithCauses(th));
                    }
                }
            }
        }
    }

    /**
     * Fills the fields known inside the transaction; creationDate is 0 when the dataset has no
     * creation tag.
     */
    private DSSItemsDataset makeUnfinishedItemsDataset(String inProject, SerializedDataset sd) throws Exception {
        DSSItemsDataset res = new DSSItemsDataset();
        res.name = sd.name;
        res.creationDate = sd.creationTag == null ? 0 : sd.creationTag.getLastModifiedOn();
        res.description = sd.description;
        res.type = sd.type;

        // Listed under another project, the item points back to its home project; listed at home,
        // it lists the projects it is shared to instead.
        if (!sd.projectKey.equals(inProject)) {
            res.foreign = true;
            res.exposedFromProjectKey = sd.projectKey;
            res.exposedFromDataset = sd.getDisplayName();
        } else {
            SerializedProject containingSP = projectsService.getMandatoryUnsafe(sd.getProjectKey());
            for (String exposedToProjectKey : containingSP.exposedObjects.getProjectsExposedTo(TaggableType.DATASET, sd.getId())) {
                SerializedProject exposedSp = projectsService.getOrNullUnsafe(exposedToProjectKey);
                if (exposedSp == null) {
                    logger.warnV("Dataset [%s] is shared to a deleted project [%s]", sd.name, exposedToProjectKey);
                    continue;
                }
                DSSItemsExposedProject p = new DSSItemsExposedProject();
                p.name = exposedSp.name;
                p.key = exposedSp.projectKey;
                // exposedInProjects stays null, not an empty list, when the dataset is shared to
                // no existing project.
                if (res.exposedInProjects == null)
                    res.exposedInProjects = new ArrayList<>();
                res.exposedInProjects.add(p);
            }
        }

        return res;
    }

    /**
     * Logins come from the timelines DB before any transaction is opened; each is then resolved to
     * a public user inside one read transaction, keeping the order the DB returned.
     */
    private List<PublicUser> getObjectContributors(TaggableType objectType, String projectKey, String objectId) throws IOException {
        List<String> userNames = timelinesDB.getContributorsForObject(objectType, projectKey, objectId);
        List<PublicUser> ret = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()){
            for (String login : userNames) {
                ret.add(usersService.getPublicUser(login));
            }
        }
        return ret;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.catalog.indexing.related");

}
