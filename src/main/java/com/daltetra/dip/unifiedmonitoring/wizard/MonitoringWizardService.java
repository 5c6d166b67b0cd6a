/*
 * Creates the flow objects that monitor a model's endpoint, each set within one write transaction
 * run as the logged-in user. createMonitoringElements builds a JSON filesystem dataset over the
 * logs, reusing one of that name if present, plus an evaluation store and an evaluation recipe
 * feeding the store. It then commits and reports their references. setupExternalModelMonitoring
 * derives default names from the saved model and version and refuses names already in use. It
 * creates a CSV filesystem dataset and an evaluation store, with no recipe.
 */
package com.daltetra.dip.unifiedmonitoring.wizard;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * Sets up the monitoring of a proxy model: a dataset over the endpoint's logs, on the given connection, and an
 * evaluation store for their evaluations. The recipe that evaluates the logs into the store comes with the
 * evaluation recipes.
 */
@Service
public class MonitoringWizardService {
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ModelEvaluationStoresDAO modelEvaluationStoresDAO;
    @Autowired private RecipeSaveService recipeSaveService;

    /**
     * Makes the monitoring of a deployed endpoint: a dataset over its audit logs (the connection and path given,
     * JSON lines, partitioned by time), an evaluation store, and an {@code evaluation} recipe from the logs and the
     * saved model into the store. The error message tells why the dataset has no data yet.
     */
    public MonitoringWizardCreatedSummary createMonitoringElements(AuthCtx authCtx, String projectKey, DSSConnection connection,
            AbstractFSDatasetHandler.AbstractFSConfig fsConfig, MonitoringWizardSettings.FlowObjectsCreationRequestParams names,
            SmartObjectRef smRef, PartitioningScheme partitioning, String customErrorMessage, String deploymentId) throws Exception {
        MonitoringWizardCreatedSummary ret = new MonitoringWizardCreatedSummary();
        // All saves share this transaction and take effect with the single commit below.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // An existing dataset of that name is reused as it is: its connection, path and
            // partitioning are left unchanged.
            if (datasetsDAO.getOrNullUnsafe(projectKey, names.inputDatasetName) == null) {
                SerializedDataset sd = new SerializedDataset();
                sd.projectKey = projectKey;
                sd.name = names.inputDatasetName;
                sd.type = "Filesystem";
                sd.formatType = "json";
                sd.params.addProperty("connection", connection.name);
                sd.params.addProperty("path", fsConfig.path);
                sd.params.addProperty("customErrorMessage", customErrorMessage);
                sd.partitioning = partitioning;
                datasetsDAO.save(sd);
            }
            // The store is saved whether or not the dataset already existed; its id and display
            // name are both the requested name.
            ModelEvaluationStore mes = new ModelEvaluationStore();
            mes.projectKey = projectKey;
            mes.id = names.mesName;
            mes.name = names.mesName;
            modelEvaluationStoresDAO.save(mes);
            SerializedRecipe r = new SerializedRecipe();
            r.projectKey = projectKey;
            r.type = "evaluation";
            // The base name comes from the logs dataset, so api_logs gives evaluate_on_api_logs,
            // which is then passed through transmogrifyName for this project.
            r.name = recipeSaveService.transmogrifyName(projectKey, "evaluate_on_" + names.inputDatasetName);
            // The recipe reads the logs dataset as main and the saved model, by its smart name, as
            // model.
            r.inputs.put("main", role(names.inputDatasetName));
            r.inputs.put("model", role(smRef.getSmartName()));
            SerializedRecipe.OutputRole out = new SerializedRecipe.OutputRole();
            SerializedRecipe.RecipeOutput o = new SerializedRecipe.RecipeOutput();
            // The single output item points at the store by its id.
            o.ref = mes.id;
            out.items.add(o);
            r.outputs.put("evaluationStore", out);
            r.params.addProperty("deploymentId", deploymentId);
            recipeSaveService.create(projectKey, r, "");
            // The commit comes only after the dataset, store and recipe are all saved; the
            // references below are built afterwards from the names used.
            t.commit("Set up monitoring of deployment " + deploymentId);
            ret.inputDatasetRef = new SmartObjectRef(ITaggingService.TaggableType.DATASET, null, names.inputDatasetName);
            ret.mesRef = new SmartObjectRef(ITaggingService.TaggableType.MODEL_EVALUATION_STORE, null, mes.id);
            ret.mesName = mes.name;
            ret.recipeRef = new SmartObjectRef(ITaggingService.TaggableType.RECIPE, null, r.name);
        }
        return ret;
    }

    /**
     * Wraps one reference into an input role holding a single item.
     */
    private static SerializedRecipe.InputRole role(String ref) {
        SerializedRecipe.InputRole role = new SerializedRecipe.InputRole();
        SerializedRecipe.RecipeInput i = new SerializedRecipe.RecipeInput();
        i.ref = ref;
        role.items.add(i);
        return role;
    }

    /**
     * Sets up the logs dataset and the evaluation store for a saved model version, taking names
     * and path from params with defaults as fallback; it creates no recipe.
     */
    public void setupExternalModelMonitoring(AuthCtx authCtx, String projectKey, FullModelId fmi, String connection, MonitoringWizardSettings params)
            throws Exception {
        // Defaults derive from the saved model id and version: model m1 and version v2 give
        // m1_v2_logs, m1_v2_monitoring and the path /m1_v2_logs; null, empty or whitespace
        // settings take these defaults.
        String base = fmi.getSavedModelID() + "_" + fmi.versionId;
        String datasetName = StringUtils.defaultIfBlank(params.logsDatasetName, base + "_logs");
        String storeId = StringUtils.defaultIfBlank(params.evaluationStoreName, base + "_monitoring");
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The connection is looked up under the caller's rights before anything is saved.
            ConnectionsDAO.get().getMandatoryConnection(authCtx, connection);
            // Both name clashes are checked before any save, so a clash creates neither the
            // dataset nor the store; unlike in createMonitoringElements, an existing dataset is an
            // error here.
            if (datasetsDAO.getOrNullUnsafe(projectKey, datasetName) != null) throw new IllegalArgumentException("Dataset " + datasetName + " already exists");
            if (modelEvaluationStoresDAO.exists(projectKey, storeId)) throw new IllegalArgumentException("Evaluation store " + storeId + " already exists");
            SerializedDataset sd = new SerializedDataset();
            sd.projectKey = projectKey;
            sd.name = datasetName;
            sd.type = "Filesystem";
            // Unlike in createMonitoringElements, this dataset is CSV and is given no partitioning
            // or error message.
            sd.formatType = "csv";
            sd.params.addProperty("connection", connection);
            sd.params.addProperty("path", StringUtils.defaultIfBlank(params.logsPath, "/" + base + "_logs"));
            datasetsDAO.save(sd);
            ModelEvaluationStore mes = new ModelEvaluationStore();
            mes.projectKey = projectKey;
            mes.id = storeId;
            mes.name = storeId;
            modelEvaluationStoresDAO.save(mes);
            t.commit("Set up monitoring of " + fmi);
        }
    }
}
