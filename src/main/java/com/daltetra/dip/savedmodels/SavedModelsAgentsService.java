/*
 * Handles agent saved models: it checks input and shapes the first version, then leaves storage to
 * LLMSMMgmtService. createAgent makes a model with no version. The AndVersion methods build
 * version v1 through firstVersion, and through toolsUsingVersion for the tools-using kinds, then
 * pass it to createInlineSavedModel. Deleting a version and choosing the active one go straight to
 * LLMSMMgmtService's static helpers with this service's SavedModelsDAO.
 */
package com.daltetra.dip.savedmodels;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModel.SavedModelInlineVersion;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.dao.SavedModel.ToolsUsingAgentMode;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.security.AuthCtx;

/**
 * Agents as saved models, with their versions kept in the saved model's settings. Creations run in their own
 * transactions; the other changes in the thread's transaction.
 */
@Service
public class SavedModelsAgentsService {
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private LLMSMMgmtService llmSMMgmtService;

    /** An agent with no version yet. */
    public SavedModel createAgent(AuthCtx authCtx, String projectKey, SavedModelType type, String name, String zoneId) {
        // Only types whose isAgent returns true pass; null and non-agent types fail before
        // anything is created.
        if (type == null || !type.isAgent()) throw new IllegalArgumentException("Invalid agent type: " + type);
        return llmSMMgmtService.createInlineSavedModel(authCtx, projectKey, type, name, zoneId, null);
    }

    public void createVersion(AuthCtx authCtx, SavedModel sm, String versionId, SavedModelInlineVersion version) {
        llmSMMgmtService.createInlineVersion(authCtx, sm, versionId, version);
    }

    public SavedModel createPluginAgentAndVersion(AuthCtx authCtx, String projectKey, String pluginAgentType, String name, String zoneId) {
        // A blank type, such as "" or spaces, fails before the version is built.
        if (StringUtils.isBlank(pluginAgentType)) throw new IllegalArgumentException("Required field 'pluginAgentType' is missing.");
        SavedModelInlineVersion v = firstVersion();
        // The plugin settings start empty; only the agent type is filled in.
        v.pluginAgentSettings = new SavedModel.PluginAgentSettings();
        v.pluginAgentType = pluginAgentType;
        return llmSMMgmtService.createInlineSavedModel(authCtx, projectKey, SavedModelType.PLUGIN_AGENT, name, zoneId, v);
    }

    public SavedModel createToolsUsingAgentAndVersion(AuthCtx authCtx, String projectKey, String name, String zoneId) {
        // A tools-using agent in SIMPLE mode, where the structured agent below uses BLOCKS_GRAPH;
        // both start at v1.
        return llmSMMgmtService.createInlineSavedModel(authCtx, projectKey, SavedModelType.TOOLS_USING_AGENT, name, zoneId,
                toolsUsingVersion(ToolsUsingAgentMode.SIMPLE));
    }

    /** A structured agent: a tools-using agent run as a graph of blocks. */
    public SavedModel createStructuredAgentAndVersion(AuthCtx authCtx, String projectKey, String name, String zoneId) {
        return llmSMMgmtService.createInlineSavedModel(authCtx, projectKey, SavedModelType.STRUCTURED_AGENT, name, zoneId,
                toolsUsingVersion(ToolsUsingAgentMode.BLOCKS_GRAPH));
    }

    private static SavedModelInlineVersion firstVersion() {
        SavedModelInlineVersion v = new SavedModelInlineVersion();
        // Every version built here is v1, the first version of a model that is being created.
        v.versionId = "v1";
        return v;
    }

    private static SavedModelInlineVersion toolsUsingVersion(ToolsUsingAgentMode mode) {
        SavedModelInlineVersion v = firstVersion();
        v.toolsUsingAgentSettings = new SavedModel.ToolsUsingAgentSettings();
        v.toolsUsingAgentSettings.mode = mode;
        return v;
    }

    public void deleteVersion(SavedModel sm, String versionId) {
        LLMSMMgmtService.deleteInlineVersion(savedModelsDAO, sm, versionId, false);
    }

    public void setVersionActive(SavedModel sm, String versionId) {
        LLMSMMgmtService.setInlineVersionActive(savedModelsDAO, sm, versionId);
    }
}
