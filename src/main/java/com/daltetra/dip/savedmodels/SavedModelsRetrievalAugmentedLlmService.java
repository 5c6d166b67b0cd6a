/*
 * Creates retrieval-augmented LLM saved models and manages their versions. Creation rejects blank
 * knowledge-bank and LLM ids and checks the caller's access to the bank in a short read
 * transaction. It then builds version v1 holding both refs and passes it to LLMSMMgmtService.
 * Deleting and activating versions go to LLMSMMgmtService's static helpers with this service's
 * DAO.
 */
package com.daltetra.dip.savedmodels;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

/**
 * Retrieval-augmented LLMs as saved models: an LLM answering with documents of a knowledge bank, with the
 * versions kept in the saved model's settings. Creation runs in its own transaction; the other changes in
 * the thread's transaction.
 */
@Service
public class SavedModelsRetrievalAugmentedLlmService {
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private LLMSMMgmtService llmSMMgmtService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TransactionService transactionService;

    /** Creates the model with a first version "v1" on the knowledge bank (which the caller must be allowed to use) and the LLM. */
    public SavedModel createRetrievalAugmentedLlmAndVersion(AuthCtx authCtx, String projectKey, String name, String knowledgeBankRef, String llmId)
            throws Exception {
        // Blank values fail first, before any transaction is opened; an llmId of only spaces is
        // refused too.
        if (StringUtils.isBlank(knowledgeBankRef)) throw new IllegalArgumentException("Required field 'knowledgeBankRef' is missing.");
        if (StringUtils.isBlank(llmId)) throw new IllegalArgumentException("Required field 'llmId' is missing.");
        // The read transaction spans only the access check and is closed before the model is
        // created.
        try (Transaction t = transactionService.beginRead()) {
            // The bank ref is resolved with projectKey as the default project, and the check
            // receives both the bank's location and projectKey.
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, AnyLoc.resolveSmart(projectKey, knowledgeBankRef), projectKey);
        }
        SavedModelInlineVersion v = new SavedModelInlineVersion();
        v.versionId = "v1";
        v.ragllmSettings = new SavedModel.RetrievalAugmentedLLMSettings();
        v.ragllmSettings.knowledgeBankRef = knowledgeBankRef;
        v.ragllmSettings.llmId = llmId;
        // Created with a null zone id; the model and v1 are stored in one call.
        return llmSMMgmtService.createInlineSavedModel(authCtx, projectKey, SavedModelType.RETRIEVAL_AUGMENTED_LLM, name, null, v);
    }

    public void deleteVersion(SavedModel sm, String versionId) {
        LLMSMMgmtService.deleteInlineVersion(savedModelsDAO, sm, versionId, false);
    }

    public void setVersionActive(SavedModel sm, String versionId) {
        LLMSMMgmtService.setInlineVersionActive(savedModelsDAO, sm, versionId);
    }
}
