package com.daltetra.dip.analysis.ml.llm;

import java.util.Iterator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;

/**
 * The versions of LLM saved models, kept in the saved model's settings ({@code inlineVersions}); the same rules
 * serve agents and retrieval-augmented LLMs. Changes are made in the thread's transaction.
 */
@Service
public class LLMSMMgmtService {
    @Autowired private SavedModelsDAO savedModelsDAO;

    /** A version with no trained model: the snippet tells no training. */
    public static class LLMVersionSnippet implements SMVersionHeader.VersionSnippet {
        public SMVersionHeader.TrainInfo trainInfo = new SMVersionHeader.TrainInfo();

        @Override
        public SMVersionHeader.TrainInfo getTrainInfo() {
            return trainInfo;
        }
    }

    public static SMStatus getStatus_NT(SavedModel sm) {
        SMStatus ret = new SMStatus();
        for (SavedModelInlineVersion v : sm.inlineVersions) {
            SMVersionHeader<LLMVersionSnippet> h = new SMVersionHeader<>();
            h.versionId = v.versionId;
            h.active = v.versionId.equals(sm.activeVersion);
            h.snippet = new LLMVersionSnippet();
            ret.versions.add(h);
        }
        return ret;
    }

    public void deleteLLMGenericModelVersion(AuthCtx authCtx, SavedModel sm, String versionId, boolean force) {
        deleteInlineVersion(savedModelsDAO, sm, versionId, force);
    }

    public void setLLMGenericVersionActive(SavedModel sm, String versionId) {
        setInlineVersionActive(savedModelsDAO, sm, versionId);
    }

    public static SavedModelInlineVersion getInlineVersion(SavedModel sm, String versionId) {
        return sm.inlineVersions.stream().filter(v -> v.versionId.equals(versionId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Saved model " + sm.getFullId() + " has no version " + versionId));
    }

    /** Removes the version; the active one only when forced. */
    public static void deleteInlineVersion(SavedModelsDAO dao, SavedModel sm, String versionId, boolean force) {
        getInlineVersion(sm, versionId);
        if (versionId.equals(sm.activeVersion) && !force) {
            throw new IllegalArgumentException("Version " + versionId + " is the active version of " + sm.getFullId() + ": it cannot be deleted");
        }
        for (Iterator<SavedModelInlineVersion> it = sm.inlineVersions.iterator(); it.hasNext();) {
            if (it.next().versionId.equals(versionId)) it.remove();
        }
        if (versionId.equals(sm.activeVersion)) sm.activeVersion = null;
        dao.save(sm);
    }

    public static void setInlineVersionActive(SavedModelsDAO dao, SavedModel sm, String versionId) {
        getInlineVersion(sm, versionId);
        sm.activeVersion = versionId;
        dao.save(sm);
    }
}
