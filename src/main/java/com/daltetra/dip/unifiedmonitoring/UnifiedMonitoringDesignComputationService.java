/*
 * Serves the design node's model monitoring and delegates status computation to the automation
 * computation service. listProxySmvWithModelStatus first collects the proxy saved models of every
 * project under one read transaction. Then, outside that transaction, it walks each model's
 * versions, reads the version's endpoint configuration when present and computes the version's
 * model status.
 */
package com.daltetra.dip.unifiedmonitoring;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.SMMgmtServiceBase;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.savedmodels.proxymodelversions.ProxyModelVersionConfiguration;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.unifiedmonitoring.payloads.UnifiedMonitoringProxySMVWithModelStatus;

/**
 * The monitoring a design node shows: the status of a model, and of every version of the proxy models of all
 * projects ({@code proxy_model_version.json} in the version's folder tells its endpoint).
 */
@Service
public class UnifiedMonitoringDesignComputationService {
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private UnifiedMonitoringAutomationComputationService computationService;

    public ModelStatus getOrComputeModelStatus(String projectKey, FullModelId fmi, List<String> mesToFilterOn) throws Exception {
        // Passes straight through to the automation computation service with the same arguments.
        return computationService.getOrComputeModelStatus(projectKey, fmi, mesToFilterOn);
    }

    public List<UnifiedMonitoringProxySMVWithModelStatus> listProxySmvWithModelStatus() throws Exception {
        List<SavedModel> proxies = new ArrayList<>();
        // Only the listing of projects and saved models runs inside the read transaction; reading
        // version files and computing statuses happen after it closes.
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsService.listKeys()) {
                savedModelsDAO.listUnsafe(projectKey).stream().filter(sm -> sm.savedModelType == SavedModel.SavedModelType.PROXY_MODEL).forEach(proxies::add);
            }
        }
        List<UnifiedMonitoringProxySMVWithModelStatus> ret = new ArrayList<>();
        for (SavedModel sm : proxies) {
            // Produces one result per version, so a proxy model with three versions yields three
            // entries.
            for (String versionId : SMMgmtServiceBase.listVersionIds(sm)) {
                FullModelId fmi = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, versionId);
                UnifiedMonitoringProxySMVWithModelStatus v = new UnifiedMonitoringProxySMVWithModelStatus();
                v.projectKey = sm.projectKey;
                v.savedModelId = sm.id;
                v.savedModelName = sm.name;
                v.versionId = versionId;
                // Without the file, protocol and the endpoint fields stay null while the model
                // status is still computed.
                ProxyModelVersionConfiguration conf = fmi.parseModelFileIfExists("proxy_model_version.json", ProxyModelVersionConfiguration.class).orElse(null);
                if (conf != null) {
                    // The version's protocol wins; when it is null, the saved model's proxy
                    // configuration supplies it, and when that configuration is also missing, the
                    // result stays null.
                    v.protocol = conf.protocol != null || sm.proxyModelConfiguration == null ? conf.protocol : sm.proxyModelConfiguration.protocol;
                    v.endpointName = conf.endpointName;
                    // A URL that cannot be resolved leaves endpointUrl null instead of failing the
                    // whole listing.
                    try {
                        v.endpointUrl = conf.resolveUrl();
                    } catch (IllegalArgumentException e) {
                        v.endpointUrl = null;
                    }
                }
                v.modelStatus = computationService.getOrComputeModelStatus(sm.projectKey, fmi, null);
                ret.add(v);
            }
        }
        return ret;
    }
}
