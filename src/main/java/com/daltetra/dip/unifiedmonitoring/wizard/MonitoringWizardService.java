package com.daltetra.dip.unifiedmonitoring.wizard;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.security.AuthCtx;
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

    public void setupExternalModelMonitoring(AuthCtx authCtx, String projectKey, FullModelId fmi, String connection, MonitoringWizardSettings params)
            throws Exception {
        String base = fmi.getSavedModelID() + "_" + fmi.versionId;
        String datasetName = StringUtils.defaultIfBlank(params.logsDatasetName, base + "_logs");
        String storeId = StringUtils.defaultIfBlank(params.evaluationStoreName, base + "_monitoring");
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            ConnectionsDAO.get().getMandatoryConnection(authCtx, connection);
            if (datasetsDAO.getOrNullUnsafe(projectKey, datasetName) != null) throw new IllegalArgumentException("Dataset " + datasetName + " already exists");
            if (modelEvaluationStoresDAO.exists(projectKey, storeId)) throw new IllegalArgumentException("Evaluation store " + storeId + " already exists");
            SerializedDataset sd = new SerializedDataset();
            sd.projectKey = projectKey;
            sd.name = datasetName;
            sd.type = "Filesystem";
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
