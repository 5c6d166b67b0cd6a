/*
 * Builds LLMModelDetails for one inline version of an LLM-type saved model by reading the saved
 * model in a read transaction. makeSnippet gives the same record without params, for listings.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.llm.LLMModelDetails;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Reads a version of an LLM saved model from the saved model's settings.
 */
public class LLMModelReader {
    public static LLMModelDetails makeDetails(FullModelId fmi) {
        // The read transaction is closed by try-with-resources before the details are returned.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            SavedModel sm = SpringUtils.getBean(SavedModelsDAO.class).getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
            LLMModelDetails d = new LLMModelDetails();
            d.fullModelId = fmi.toString();
            d.versionId = fmi.versionId;
            // False when the saved model has no active version.
            d.active = fmi.versionId.equals(sm.activeVersion);
            // Throws NotFoundException when the saved model has no inline version with that id.
            d.params = LLMSMMgmtService.getInlineVersion(sm, fmi.versionId).params;
            return d;
        }
    }

    /** The details without the version's settings. */
    public static LLMModelDetails makeSnippet(LLMModelDetails details) {
        // A new object: params stays unset and the details passed in are left as they are.
        LLMModelDetails s = new LLMModelDetails();
        s.fullModelId = details.fullModelId;
        s.versionId = details.versionId;
        s.active = details.active;
        return s;
    }
}
