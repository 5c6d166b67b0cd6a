package com.daltetra.dip.analysis.coreservices;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

/**
 * The visual analyses of projects, read in the thread's transaction.
 */
@Service
public class AnalysisCRUDService {
    /** The analyses of the project whose input is the dataset (a name or smart name in that project), with no permission check. */
    public List<AnalysisCoreParams.AnalysisListItem> listHeadsUnsafe(String projectKey, String datasetSmartName) {
        Transaction t = TransactionContext.retrieve();
        AnyLoc dataset = AnyLoc.resolveSmart(projectKey, datasetSmartName);
        List<AnalysisCoreParams.AnalysisListItem> ret = new ArrayList<>();
        String dir = "projects/" + projectKey + "/analysis";
        for (String id : t.listNames(dir)) {
            AnalysisCoreParams p = t.readObjectUnsafe(dir + "/" + id + "/core_params.json", AnalysisCoreParams.class);
            if (p == null || p.inputDatasetSmartName == null) continue;
            p.projectKey = projectKey;
            p.id = id;
            if (AnyLoc.resolveSmart(projectKey, p.inputDatasetSmartName).equals(dataset)) {
                ret.add(new AnalysisCoreParams.AnalysisListItem(p));
            }
        }
        return ret;
    }
}
