/*
 * Manages stored agent tools and offers a direct knowledge-bank search. create builds a tool with
 * a fresh random id and hands it to save. For an existing tool, save first copies the creation tag
 * from the stored copy and advances its version tag. It then validates the settings through the
 * registry before writing. searchKnowledgeBank wraps a vector store search so that any failure
 * comes back as an error in the response rather than as an exception.
 */
package com.daltetra.dip.agents.tools;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.VectorStoreService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.llm.AgentToolsController;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Creates, saves and deletes agent tools, in the thread's write transaction; and runs on demand a search
 * of a knowledge bank, as a knowledge-bank search tool runs it.
 */
@Service
public class AgentToolsCRUDService {
    static DKULogger logger = DKULogger.getLogger("dku.agents.tools");

    /**
     * Used when params gives no maxDocuments.
     */
    static final int DEFAULT_MAX_DOCUMENTS = 4;

    @Autowired private VectorStoreService vectorStoreService;
    @Autowired private AgentToolsDAO agentToolsDAO;

    /** A new tool of the project from the proto (type, name, settings); answers its id. */
    public String create(AuthCtx authCtx, String projectKey, AgentToolsController.ProtoAgentTool proto) {
        // Checked before any id is drawn, so a nameless proto never reaches the store.
        if (StringUtils.isBlank(proto.name)) throw new IllegalArgumentException("Required field 'name' is missing.");
        AgentTool tool = new AgentTool();
        tool.projectKey = projectKey;
        // Draws 8-character alphanumeric ids until one is free in this project, so a collision
        // only costs another draw.
        do {
            tool.id = RandomStringUtils.randomAlphanumeric(8);
        } while (agentToolsDAO.exists(projectKey, tool.id));
        tool.type = proto.type;
        tool.name = proto.name;
        tool.description = proto.description;
        // Keeps the empty params object that AgentTool starts with when the proto has none.
        if (proto.params != null) tool.params = proto.params;
        // The creation tag is set only here, and later saves keep it by copying it from the stored
        // tool.
        tool.creationTag = new VersionTag(authCtx.getIdentifier());
        save(authCtx, tool, true);
        return tool.id;
    }

    /** Saves the tool once its settings are valid for its type; unless it is new, it must exist. */
    public void save(AuthCtx authCtx, AgentTool tool, boolean isNew) {
        // For an update, the stored tool is loaded with getMandatory, and its tags replace
        // whatever tags the incoming tool carries.
        if (!isNew) {
            AgentTool current = agentToolsDAO.getMandatory(tool.projectKey, tool.id);
            tool.creationTag = current.creationTag;
            // A stored tool with no version tag gets a first one; otherwise the stored tag is
            // advanced to the next version for the caller.
            tool.versionTag = current.versionTag == null ? new VersionTag(authCtx.getIdentifier()) : current.versionTag.next(authCtx.getIdentifier());
        }
        if (tool.params == null) tool.params = new JsonObject();
        // An unknown type or incomplete settings throw IllegalArgumentException here, before the
        // write, so such a tool is never stored.
        AgentToolsRegistry.getMeta(tool.type).validate(tool);
        agentToolsDAO.save(tool);
    }

    public void delete(AuthCtx authCtx, String projectKey, String toolId) {
        agentToolsDAO.delete(projectKey, toolId);
    }

    /** What a tool gives back: its output. */
    public static class ToolResponse {
        public JsonElement output;
    }

    /** A quick run of a tool: its response, or the error that stopped it. */
    public static class ToolQuickTestResponse {
        public ToolResponse response;
        public SerializedError error;
    }

    /**
     * Searches the bank, outside any transaction, for the documents closest to the query: output
     * {@code {documents: [{text, score, metadata}]}}, at most {@code params.maxDocuments} of them.
     */
    public ToolQuickTestResponse searchKnowledgeBank(AuthCtx authCtx, RetrievableKnowledge rk, String query, JsonObject params) {
        ToolQuickTestResponse ret = new ToolQuickTestResponse();
        try {
            // Reads maxDocuments as an integer: {maxDocuments: 8} gives 8, and no params gives 4;
            // a non-numeric value throws and ends up in the error.
            int max = params != null && params.has("maxDocuments") ? params.get("maxDocuments").getAsInt() : DEFAULT_MAX_DOCUMENTS;
            JsonObject output = new JsonObject();
            // Gson turns the search results into JSON as they are, and they are placed under
            // documents.
            output.add("documents", JSON.gson().toJsonTree(vectorStoreService.search_NT(authCtx, rk, query, max)));
            ret.response = new ToolResponse();
            ret.response.output = output;
        } catch (Exception e) {
            logger.warn("Search of knowledge bank " + rk.getFullId() + " failed", e);
            APIError error = new APIError();
            error.errorType = e.getClass().getName();
            error.message = e.getMessage();
            ret.error = error;
        }
        return ret;
    }
}
