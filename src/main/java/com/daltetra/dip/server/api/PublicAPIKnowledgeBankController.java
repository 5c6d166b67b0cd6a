/*
 * Runs a search query against a project's knowledge bank and returns the scored text documents or
 * an error. One read transaction authenticates the caller, checks project READ_CONF and read/use
 * access to the resolved knowledge bank, and loads the knowledge bank. The search runs after that
 * transaction closes, using the auth context and knowledge object captured inside it. The tool's
 * JSON output is then mapped onto the nested response classes through Gson.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.agents.tools.AgentToolsCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Type;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPIKnowledgeBankController extends PublicAPIControllerBase {

    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private MetaAuthService authService;
    @Autowired private ProjectsService projectsService;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private AgentToolsCRUDService agentToolsCRUDService;

    /**
     * One search hit, filled by Gson from an element of the "documents" array, so the field names
     * must match that JSON's keys.
     */
    public static class KnowledgeBankSearchResultDocument {
        String text;
        Float score;
        JsonObject metadata;
    }

    /**
     * Exactly one of the two fields is set by searchKnowledgeBank: error when the tool reported
     * one, documents otherwise.
     */
    public static class KnowledgeBankSearchResponse {
        SerializedError error;
        List<KnowledgeBankSearchResultDocument> documents;
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-search", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}/search", method = RequestMethod.POST)
    @ResponseBody
    public KnowledgeBankSearchResponse searchKnowledgeBank(HttpServletRequest req,
                               @PathVariable String projectKey,
                               @PathVariable String knowledgeBankId,
                               @RequestParam String query,
                               @RequestParam JsonObject params) throws Exception {
        // Declared outside the try block so both values stay usable after the read transaction is
        // closed.
        AuthCtx authCtx;
        RetrievableKnowledge rk;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            AnyLoc loc = AnyLoc.resolveSmart(projectKey, knowledgeBankId);
            projectsService.failIfNoRetrievableKnowledgeReadUseAccess(authCtx, loc, projectKey);
            // The project privilege check and the access check above must pass before this lookup,
            // so nothing is loaded for an unauthorised caller.
            rk = retrievableKnowledgeDAO.getMandatoryUnsafe(loc);
        }
        // Runs outside the transaction, so the search does not hold the read transaction open
        // while it executes.
        AgentToolsCRUDService.ToolQuickTestResponse toolResponse = agentToolsCRUDService.searchKnowledgeBank(authCtx, rk, query, params);
        KnowledgeBankSearchResponse response = new KnowledgeBankSearchResponse();
        if (toolResponse.error != null) {
            response.error = toolResponse.error;
        } else {
            // Assumes the tool output is a JSON object with a "documents" array; another shape
            // makes getAsJsonObject throw instead of returning an error field.
            JsonArray documentsArray = toolResponse.response.output.getAsJsonObject().getAsJsonArray("documents");
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // KnowledgeBankSearchResultDocument items rather than untyped maps.
            Type listType = new TypeToken<List<KnowledgeBankSearchResultDocument>>(){}.getType();
            response.documents = JSON.gson().fromJson(documentsArray, listType);
        }
        return response;
    }
}
