/*
 * Spring controller serving read-only GET endpoints that report where an object of a project is
 * used, plus which loaded plugins a project relies on. Each object endpoint opens a read
 * transaction, authenticates the caller, checks a privilege, and confirms the object exists. It
 * then walks that object's node in the project flow graph and turns neighbours into Usage records.
 * Recipes that consume the object become RECIPE_INPUT, recipes that produce it become
 * RECIPE_OUTPUT, and downstream metrics datasets become METRICS_SOURCE. The list is filled inside
 * the transaction and written as JSON after it closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.analysis.coreservices.AnalysisCRUDService;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowManagedFolder;
import com.daltetra.dip.dataflow.graph.FlowModelEvaluationStore;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.graph.GraphNode;
import com.daltetra.dip.datasets.jobsdb.JobsdbDatasetHandler;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Every mapping below is relative to this prefix, so each handler receives projectKey as a path
 * variable.
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}")
public class PublicAPIUsagesController extends PublicAPIControllerBase {

    /**
     * Each value is set by exactly one Usage factory, and each role is read from the queried
     * object's side. RECIPE_INPUT means a recipe reads the object, and RECIPE_OUTPUT means a
     * recipe writes it.
     */
    public enum UsageType {
        RECIPE_INPUT, RECIPE_OUTPUT, METRICS_SOURCE, ANALYSIS
    }

    /**
     * Of the DAOs, the object-specific ones serve only as existence checks. datasetsDAO is also
     * used to load successor datasets, so their type can be tested.
     */
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ManagedFolderDAO managedFolderDAO;
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private AnalysisCRUDService analysisCRUDService;
    @Autowired
    private PluginsLoadService pluginsLoadService;
    @Autowired
    private PluginUsagesInspector pluginUsagesInspector;

    /**
     * Record serialized in the JSON response, with fields filled only through the three static
     * factories. objectProjectKey comes from the referencing object, so it can differ from the
     * queried project.
     */
    public static class Usage {
        UsageType type;
        String objectProjectKey;
        String objectId;

        /**
         * asInput is true when the recipe is a graph successor, that is, it reads the object.
         * Example: a recipe "prepare" that reads the object gives {RECIPE_INPUT, its project,
         * "prepare"}, and one that builds it gives RECIPE_OUTPUT.
         */
        static Usage fromRecipe(FlowRecipe r, boolean asInput) {
            Usage ret = new Usage();
            ret.type = asInput ? UsageType.RECIPE_INPUT : UsageType.RECIPE_OUTPUT;
            ret.objectProjectKey = r.getProjectKey();
            ret.objectId = r.getName();
            return ret;
        }

        /**
         * The identifiers describe the metrics dataset that depends on the queried object, not the
         * queried object itself.
         */
        static Usage fromDataset(Dataset d) {
            Usage ret = new Usage();
            ret.type = UsageType.METRICS_SOURCE;
            ret.objectProjectKey = d.getProjectKey();
            ret.objectId = d.getName();
            return ret;
        }

        /**
         * Takes project key and id straight from the analysis list item, and always tags the usage
         * as ANALYSIS.
         */
        static Usage fromAnalysis(AnalysisCoreParams.AnalysisListItem i) {
            Usage ret = new Usage();
            ret.type = UsageType.ANALYSIS;
            ret.objectProjectKey = i.projectKey;
            ret.objectId = i.id;
            return ret;
        }
    }

    /**
     * The audit attributes name the object kind and reuse the path variable names projectKey and
     * datasetName as placeholders.
     */
    @AuditedCall({"msgType", "lineage-inspect", "fromType", "DATASET", "projectKey", "${projectKey}", "objectId", "${datasetName}"})
    @RequestMapping(value = "/datasets/{datasetName}/usages", method = RequestMethod.GET)
    public void getDatasetUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String datasetName
    ) throws Exception {
        // Declared outside the try block so the collected usages outlive the transaction and can
        // be written after it closes.
        List<Usage> usages = Lists.newArrayList();
        // A single read transaction covers authentication, the privilege check, the existence
        // check and every graph and DAO read. All of them therefore see one consistent state.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Check privileges
            DatasetLocUtils.DatasetLoc loc = new DatasetLocUtils.DatasetLoc(projectKey, datasetName);
            // Unlike the other object endpoints, which require project-level READ_CONF, datasets
            // require dataset-level READ_DATA on this specific dataset.
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);

            // Check dataset exists
            datasetsDAO.getMandatoryUnsafe(projectKey, datasetName);

            // A dataset can exist in the DAO yet have no graph node. In that case flowDataset is
            // null, no recipe or metrics usages are added, and only analyses can appear.
            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(projectKey);
            FlowDataset flowDataset = flow.getDataset(projectKey, datasetName);
            if (flowDataset == null) {
                logger.info("Dataset is an orphan, and not used");
            } else {
                // Successors consume this dataset. Recipes are recorded as inputs, and dataset
                // successors are kept only when they are of the metrics type.
                for (GraphNode successor : flowDataset.getSuccessors()) {
                    if (successor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) successor, true));
                    } else if (successor instanceof FlowDataset) {
                        // Each dataset successor is loaded through the DAO so its type can be
                        // compared. A missing configuration makes getMandatory fail the whole
                        // request.
                        Dataset successorDataset = ((FlowDataset) successor).getMandatory(datasetsDAO);
                        // Only metrics datasets count as usages
                        if (successorDataset.getType().equals(JobsdbDatasetHandler.META.getType())) {
                            usages.add(Usage.fromDataset(successorDataset));
                        }
                    }
                }
                // Predecessor recipes are those that build the dataset. Non-recipe predecessors
                // are ignored.
                for (GraphNode ancestor : flowDataset.getPredecessors()) {
                    if (ancestor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) ancestor, false));
                    }
                }
            }
            // Runs whether or not the dataset is in the graph, so analyses come last in the list.
            // Example: read by recipes A and B, built by C, with one analysis, gives [A input, B
            // input, C output, analysis]. The order of A and B follows getSuccessors.
            for (AnalysisCoreParams.AnalysisListItem analysis : analysisCRUDService.listHeadsUnsafe(projectKey, datasetName)) {
                usages.add(Usage.fromAnalysis(analysis));
            }
        }
        // Reached only if every step above succeeded. An exception from a privilege or existence
        // check propagates before anything is written.
        writeJSON(resp, usages);
    }

    /**
     * Same graph walk as for datasets, but with a project-level READ_CONF check and no analysis
     * lookup.
     */
    @AuditedCall({"msgType", "lineage-inspect", "fromType", "SAVED_MODEL", "projectKey", "${projectKey}", "objectId", "${smId}"})
    @RequestMapping(value = "/savedmodels/{smId}/usages", method = RequestMethod.GET)
    public void getModelUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String smId
    ) throws Exception {
        List<Usage> usages = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Check privileges
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Check model exists
            savedModelsDAO.getMandatoryUnsafe(projectKey, smId);

            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(projectKey);
            // A null result means the model has no flow node, which yields an empty JSON list
            // rather than an error.
            FlowSavedModel flowSavedModel = flow.getModel(projectKey, smId);
            if (flowSavedModel == null) {
                logger.info("Model is an orphan, and not used");
            } else {
                // Recipes reading the model count as inputs, and metrics-type datasets fed by it
                // count as metrics sources.
                for (GraphNode successor : flowSavedModel.getSuccessors()) {
                    if (successor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) successor, true));
                    } else if (successor instanceof FlowDataset) {
                        Dataset successorDataset = ((FlowDataset) successor).getMandatory(datasetsDAO);
                        // Only metrics datasets count as usages
                        if (successorDataset.getType().equals(JobsdbDatasetHandler.META.getType())) {
                            usages.add(Usage.fromDataset(successorDataset));
                        }
                    }
                }
                for (GraphNode ancestor : flowSavedModel.getPredecessors()) {
                    if (ancestor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) ancestor, false));
                    }
                }
            }
        }
        writeJSON(resp, usages);
    }

    /**
     * Evaluation stores follow the same pattern as saved models: READ_CONF check, existence check,
     * then successors and predecessors.
     */
    @AuditedCall({"msgType", "lineage-inspect", "fromType", "MODEL_EVALUATION_STORE", "projectKey", "${projectKey}", "objectId", "${mesId}"})
    @RequestMapping(value = "/modelevaluationstores/{mesId}/usages", method = RequestMethod.GET)
    public void getEvaluationStoreUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String mesId
    ) throws Exception {
        List<Usage> usages = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Check privileges
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Check evaluation store exists
            modelEvaluationStoresDAO.getMandatoryUnsafe(projectKey, mesId);

            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(projectKey);
            // Looked up by project key and store id. When null, only the log line runs and the
            // response is an empty list.
            FlowModelEvaluationStore flowModelEvaluationStore = flow.getEvaluationStore(projectKey, mesId);
            if (flowModelEvaluationStore == null) {
                logger.info("Evaluation store is an orphan, and not used");
            } else {
                for (GraphNode successor : flowModelEvaluationStore.getSuccessors()) {
                    if (successor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) successor, true));
                    } else if (successor instanceof FlowDataset) {
                        Dataset successorDataset = ((FlowDataset) successor).getMandatory(datasetsDAO);
                        // Only metrics datasets count as usages
                        if (successorDataset.getType().equals(JobsdbDatasetHandler.META.getType())) {
                            usages.add(Usage.fromDataset(successorDataset));
                        }
                    }
                }
                for (GraphNode ancestor : flowModelEvaluationStore.getPredecessors()) {
                    if (ancestor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) ancestor, false));
                    }
                }
            }
        }
        writeJSON(resp, usages);
    }

    /**
     * The folder existence check calls getMandatory, not the Unsafe variant used for datasets,
     * models and stores.
     */
    @AuditedCall({"msgType", "lineage-inspect", "fromType", "MANAGED_FOLDER", "projectKey", "${projectKey}", "objectId", "${odbId}"})
    @RequestMapping(value = "/managedfolders/{odbId}/usages", method = RequestMethod.GET)
    public void getFolderUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String odbId
    ) throws Exception {
        List<Usage> usages = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Check privileges
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Check mf exists
            managedFolderDAO.getMandatory(projectKey, odbId);

            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(projectKey);
            // An orphan folder yields an empty list, and connected folders go through the same
            // successor and predecessor walk.
            FlowManagedFolder flowManagedFolder = flow.getFolder(projectKey, odbId);
            if (flowManagedFolder == null) {
                logger.info("Folder is an orphan, and not used");
            } else {
                for (GraphNode successor : flowManagedFolder.getSuccessors()) {
                    if (successor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) successor, true));
                    } else if (successor instanceof FlowDataset) {
                        Dataset successorDataset = ((FlowDataset) successor).getMandatory(datasetsDAO);
                        // Only metrics datasets count as usages
                        if (successorDataset.getType().equals(JobsdbDatasetHandler.META.getType())) {
                            usages.add(Usage.fromDataset(successorDataset));
                        }
                    }
                }
                for (GraphNode ancestor : flowManagedFolder.getPredecessors()) {
                    if (ancestor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) ancestor, false));
                    }
                }
            }
        }
        writeJSON(resp, usages);
    }

    /**
     * Streaming endpoints report only recipe neighbours. Dataset successors are not inspected
     * here, so METRICS_SOURCE never appears in this response.
     */
    @AuditedCall({"msgType", "lineage-inspect", "fromType", "STREAMING_ENDPOINT", "projectKey", "${projectKey}", "objectId", "${streamingEndpointId}"})
    @RequestMapping(value = "/streamingendpoints/{streamingEndpointId}/usages", method = RequestMethod.GET)
    public void getStreamingEndpointUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String streamingEndpointId
    ) throws Exception {
        List<Usage> usages = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Check privileges
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            // Check streaming endpoint exists
            streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);

            FlowGraph flow = flowGraphService.getProjectGraphUnsafe(projectKey);
            FlowStreamingEndpoint flowStreamingEndpoint = flow.getStreamingEndpoint(projectKey, streamingEndpointId);
            if (flowStreamingEndpoint == null) {
                logger.info("Streaming endpoint is an orphan, and not used");
            } else {
                // Only FlowRecipe successors are kept. Any other downstream node type is skipped.
                for (GraphNode successor : flowStreamingEndpoint.getSuccessors()) {
                    if (successor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) successor, true));
                    }
                }
                for (GraphNode ancestor : flowStreamingEndpoint.getPredecessors()) {
                    if (ancestor instanceof FlowRecipe) {
                        usages.add(Usage.fromRecipe((FlowRecipe) ancestor, false));
                    }
                }
            }
        }
        writeJSON(resp, usages);
    }

    /**
     * Pairs a plugin id with the inspector's findings for one project. Instances are serialized
     * directly into the response.
     */
    private static class PluginUsagesForProject {
        String pluginId;
        PluginUsagesInspector.PluginUsages pluginUsages;

        public PluginUsagesForProject(String pluginId, PluginUsagesInspector.PluginUsages pluginUsages) {
            this.pluginId = pluginId;
            this.pluginUsages = pluginUsages;
        }

        /**
         * A plugin counts as used when it has at least one usage or at least one missing type.
         * Example: no usages but one missing type still returns true, so the plugin stays in the
         * output.
         */
        public boolean isUsed() {
            return !pluginUsages.usages.isEmpty() || !pluginUsages.missingTypes.isEmpty();
        }
    }

    /**
     * The handler takes only projectKey, and reports over every plugin currently loaded.
     */
    @AuditedCall({"msgType", "project-plugin-usages", "projectId", "${projectId}"})
    @RequestMapping(value = "/plugins/usages", method = RequestMethod.GET)
    public void getPluginsUsages(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey
    ) throws Exception {

        Collection<InstalledPluginDesc> loadedPlugins;

        // This transaction covers only authentication, the ADMIN check and the snapshot of loaded
        // plugins. Per-plugin inspection happens after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Requires project ADMIN, which is stricter than the READ_CONF or READ_DATA checks of
            // the object usage endpoints.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
            loadedPlugins = pluginsLoadService.getLoadedPlugins();
        }

        // Calls the inspector once per loaded plugin id, then drops plugins with neither usages
        // nor missing types. If no plugin qualifies, the JSON is an empty array, and Stream.toList
        // returns an unmodifiable list.
        List<PluginUsagesForProject> usages = loadedPlugins.stream()
            .map((loadedPlugin) -> new PluginUsagesForProject(loadedPlugin.desc.id, pluginUsagesInspector.getUsages(projectKey, loadedPlugin.desc.id)))
            .filter(PluginUsagesForProject::isUsed)
            .toList();
        writeJSON(resp, usages);
    }

    /**
     * Used only for the informational messages emitted when a queried object has no node in the
     * flow graph.
     */
    private final static DKULogger logger = DKULogger.getLogger("dip.api.usages");
}
