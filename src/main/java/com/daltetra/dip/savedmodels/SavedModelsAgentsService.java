package com.daltetra.dip.savedmodels;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;

/**
 * The versions of agents, kept in the saved model's settings; changes are made in the thread's transaction.
 */
@Service
public class SavedModelsAgentsService {
    @Autowired private SavedModelsDAO savedModelsDAO;

    public void deleteVersion(SavedModel sm, String versionId) {
        LLMSMMgmtService.deleteInlineVersion(savedModelsDAO, sm, versionId, false);
    }

    public void setVersionActive(SavedModel sm, String versionId) {
        LLMSMMgmtService.setInlineVersionActive(savedModelsDAO, sm, versionId);
    }
}
