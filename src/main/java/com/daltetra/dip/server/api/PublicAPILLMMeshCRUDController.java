/*
 * Exposes REST endpoints under /publicapi/projects/{projectKey} to list, get, create, update and
 * delete three kinds of project objects: knowledge banks, retrieval-augmented LLMs and agents.
 * Each handler authenticates the request, checks a project-level privilege (READ_CONF for reads,
 * WRITE_CONF for writes), then reads or changes data through DAOs and services. Reads run inside a
 * read transaction. Writes either run in a write transaction committed with a message, or run the
 * privilege check in a short read transaction and leave persistence to a service call.
 * Retrieval-augmented LLMs and agents are both saved models, told apart by savedModelType and
 * returned as DTOs that copy a few fields from the saved model.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeCRUDService;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.savedmodels.SavedModelsAgentsService;
import com.daltetra.dip.savedmodels.SavedModelsRetrievalAugmentedLlmService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class PublicAPILLMMeshCRUDController extends PublicAPIControllerBase {

    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired
    private RetrievableKnowledgeCRUDService retrievableKnowledgeService;
    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;
    @Autowired
    private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;
    @Autowired
    private SavedModelsRetrievalAugmentedLlmService augmentedLlmService;
    @Autowired
    private SavedModelsAgentsService agentsService;
    @Autowired
    private FlowGraphService flowGraphService;
    @Autowired
    private AuditTrailService auditTrailService;
    @Autowired
    private SavedModelsDAO savedModelsDAO;


    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks", method = RequestMethod.GET)
    public @ResponseBody List<RetrievableKnowledge> listRetrievableKnowledges(
            HttpServletRequest req,
            @PathVariable String projectKey
    ) throws Exception {
        // The privilege check and the listing share one read transaction, so the list is read
        // under the same transaction that checked access.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            return retrievableKnowledgeDAO.listUnsafe(projectKey);
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-get", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.GET)
    public @ResponseBody RetrievableKnowledge getRetrievableKnowledge(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String knowledgeBankId
    ) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Only the project privilege is checked here; any bank id in the project can be read
            // with READ_CONF.
            return retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/", method = RequestMethod.POST)
    public @ResponseBody RetrievableKnowledge createRetrievableKnowledge(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestBody JsonObject json
    ) throws IOException, CodedException, DKUSecurityException {
        // The privilege check runs in its own read transaction, which closes before parsing and
        // validation, so a caller without WRITE_CONF is rejected before the body is looked at. The
        // write transaction is opened only later, once validation has passed.
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        RetrievableKnowledge rk;
        CodeEnvSelection envSelection;
        // The body is parsed twice: once as the whole knowledge bank, and once for its
        // envSelection member alone. Any parse error becomes a malformed-request error instead of
        // an internal failure.
        try {
            rk = JSON.parse(json, RetrievableKnowledge.class);
            envSelection = JSON.parse(json.get("envSelection"), CodeEnvSelection.class);
        } catch (Exception e) {
            throw new DKUControllerBase.MalformedRequestException(e.getMessage(), e);
        }

        // These checks run before anything is written, so a failed check leaves no partial
        // knowledge bank behind.
        require(StringUtils.isNotBlank(rk.name), "Required field 'name' is missing.");
        require(rk.vectorStoreType != null, "Required field 'vectorStoreType' is missing.");
        require(StringUtils.isNotBlank(rk.embeddingLLMId), "Required field 'embeddingLLMId' is missing.");

        // A connection is required only for vector store types that declare one. For example, a
        // type with hasConnection set and a blank connection fails here.
        if (rk.vectorStoreType.hasConnection) {
            require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
        }

        // The project key comes from the URL and the id is generated, so any projectKey or id sent
        // in the body is overwritten.
        rk.projectKey = projectKey;
        rk.id = SecretKeyGenerator.generate(8);

        // The default env is applied only when the separately parsed envSelection is null. When
        // the pin is skipped, rk.envSelection keeps whatever the first parse produced.
        if (envSelection == null) {
            var defaultEnvName = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().generativeAISettings.getDefaultRetrievableKnowledgeCodeEnv();
            // Pin the default code env, unless it is the internal RAG code env and that env is not built
            if (!DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).equals(defaultEnvName) ||
                    dssInternalCodeEnvsService.getCodeEnv_NT(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.RAG_CODE_ENV).isPresent()) {
                rk.envSelection = CodeEnvSelection.explicitEnv(defaultEnvName);
            }
        }
        // The default is only filled in when the store type uses an index and the caller left
        // indexName blank.
        if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
            // A blank index name gets the default, stored as a literal template: the ${...}
            // placeholders are kept as written and not expanded here.
            rk.indexName = "${projectKey}_kb_${knowledgeBankId}";
        }
        // This check comes after the index-name default, so a PINECONE bank still needs its own
        // pineconeIndexName even when indexName was defaulted.
        if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.PINECONE) {
            require(rk.pineconeIndexName != null, "Field 'pineconeIndexName' should be set when 'vectorStoreType' is set to PINECONE");
        }

        // The save, the cache registration and the commit all happen in one write transaction. If
        // save or add throws, commit is never reached.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The returned savedRk, not the input rk, is used from here on, so the response
            // reflects what the service stored.
            RetrievableKnowledge savedRk = retrievableKnowledgeService.save(rk, false);

            neverBuiltComputablesCacheService.add(new TaggableObjectsService.TaggableObjectRef(savedRk));

            t.commit("Saved knowledge bank %s (id: %s)".formatted(savedRk.getFullId(), savedRk.getId()));

            return savedRk;
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-update", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.PUT)
    public @ResponseBody RetrievableKnowledge updateRetrievableKnowledge(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String knowledgeBankId,
            @RequestBody RetrievableKnowledge rk
    ) throws IOException, CodedException, DKUSecurityException {
        // The whole update, including the privilege check and the lookup of the existing bank,
        // runs in one write transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The stored bank is loaded first, so its identity and its settings can be used to
            // fill gaps in the request.
            var existing = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            // Project key and id cannot be changed
            require(rk.projectKey == null || existing.projectKey.equals(rk.projectKey), "Field 'projectKey' cannot be updated");
            // A null projectKey or id in the body is accepted and means "keep the current value";
            // only a different non-null value is rejected.
            require(rk.id == null || existing.id.equals(rk.id), "Field 'id' cannot be updated");
            // Identity is forced back to the stored values, so the save below always targets the
            // bank named in the URL.
            rk.projectKey = existing.projectKey;
            rk.id = existing.id;

            // The request body replaces the stored bank as a whole. Only vectorStoreType,
            // connection and indexName are filled from the stored bank or defaults; other fields
            // are saved as sent, and name and embeddingLLMId are not checked here as they are on
            // create.
            if (rk.vectorStoreType == null) {
                rk.vectorStoreType = existing.vectorStoreType;
            }
            // A blank connection falls back to the stored one. For example, if the stored
            // connection is "pg1" and the body sends "", the bank keeps "pg1". The require only
            // fails when both are blank.
            if (rk.vectorStoreType.hasConnection) {
                if (StringUtils.isBlank(rk.connection)) {
                    rk.connection = existing.connection;
                }
                require(StringUtils.isNotBlank(rk.connection), "Required field 'connection' is missing.");
            }
            // This uses the same literal template as create, stored without expanding its
            // placeholders.
            if (rk.vectorStoreType.hasIndex && StringUtils.isBlank(rk.indexName)) {
                rk.indexName = "${projectKey}_kb_${knowledgeBankId}";
            }
            if (rk.vectorStoreType == RetrievableKnowledge.VectorStoreType.PINECONE) {
                require(rk.pineconeIndexName != null, "Field 'pineconeIndexName' should be set when 'vectorStoreType' is set to PINECONE");
            }

            // The input rk is saved and returned, not the service's result, unlike create.
            retrievableKnowledgeService.save(rk, false);
            t.commit("Updated knowledge bank " + rk.projectKey + "." + rk.name + " (id: " + rk.id + ")");
            return rk;
        }
    }

    @AuditedCall({"msgType", "llm-mesh-knowledge-banks-delete", "projectKey", "${projectKey}", "knowledgeBankId", "${knowledgeBankId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/knowledge-banks/{knowledgeBankId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteRetrievableKnowledge(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String knowledgeBankId
    ) throws Exception {
        // The delete, the cache invalidation and the commit share one write transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The bank is loaded before it is deleted so its full id is still available for the
            // commit message.
            var rk = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, knowledgeBankId);
            // A new empty set is passed on each call, so nothing from an earlier request carries
            // over into it.
            retrievableKnowledgeService.delete(authCtx, projectKey, knowledgeBankId, new HashSet<>());
            // The project's flow graph cache is cleared after the delete, so later graph reads do
            // not still show the removed bank.
            flowGraphService.invalidateCache(projectKey);

            t.commit("Deleted knowledge bank %s (id: %s)".formatted(rk.getFullId(), rk.getId()));
        }
    }

    /** Prototype retrieval-augmented LLM for creation */
    class ProtoRetrievalAugmentedLLM {
        /**
         * Request body for creating a retrieval-augmented LLM. These three fields are passed as
         * they are to the creation service.
         */
        String name;
        String llmId;
        String knowledgeBankRef;
    }

    /** Stand-in taggable object for API DTOs; its taggable accessors are not meant to be called */
    private static abstract class FakeTaggableObject extends TaggableObjectsService.TaggableObject {
        /**
         * Subclasses store their identity in these public fields, because the taggable accessors
         * below cannot be used to read it.
         */
        public String projectKey;
        public String id;

        /**
         * Each taggable accessor throws an Error, so these objects must not be passed where their
         * taggable methods get called. setProjectKey does nothing, while setId throws.
         */
        @Override
        public ITaggingService.TaggableType getTaggableType() { throw new Error("this is a fake TO"); }
        @Override
        public String getProjectKey() { throw new Error("this is a fake TO"); }
        @Override
        public String getId() { throw new Error("this is a fake TO"); }
        public void setProjectKey(String projectKey) { }
        public void setId(String id) { throw new Error("this is a fake TO"); }
        @Override
        public String getDisplayName() { throw new Error("this is a fake TO"); }
    }

    /** Minimal info for listing */
    static class RetrievalAugmentedLLMDTO extends FakeTaggableObject {
        /**
         * Only the saved model's project key, id, active version and inline versions are exposed.
         * The saved model's name and type are not copied here.
         */
        public String activeVersion;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        /**
         * versions is replaced by the saved model's own inline version list. The empty list set on
         * the field only remains on instances built some other way, such as request bodies.
         */
        RetrievalAugmentedLLMDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llms-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.GET)
    public @ResponseBody List<RetrievalAugmentedLLMDTO> listRetrievalAugmentedLLMs(
            HttpServletRequest req,
            @PathVariable String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // All saved models of the project are loaded and only those whose type is exactly
            // RETRIEVAL_AUGMENTED_LLM are kept, in the order the DAO returns them.
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter(sm -> sm.savedModelType == SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM)
                    .map(RetrievalAugmentedLLMDTO::new)
                    .toList();
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms", method = RequestMethod.POST)
    public @ResponseBody Id createRetrievalAugmentedLLM(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestBody PublicAPILLMMeshCRUDController.ProtoRetrievalAugmentedLLM proto
    ) throws Exception, CodedException, DKUSecurityException {
        // authCtx is declared outside the read transaction so it stays usable after the
        // transaction closes. The creation call then runs outside any transaction opened here.
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        try {
            // The service creates the saved model and its version in one call. The three proto
            // fields are passed as they were received, without checks in this controller.
            var sm = augmentedLlmService.createRetrievalAugmentedLlmAndVersion(authCtx, projectKey, proto.name, proto.knowledgeBankRef, proto.llmId);
            // A success audit record is written with the new model id before the id is returned.
            auditTrailService.generic("retrieval-augmented-llm-create")
                .with("projectKey", projectKey)
                .with("modelId", sm.id)
                .with("name", proto.name)
                .with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString())
                .emit();
            return new Id(sm.id);
        } catch (Exception e) {
            auditTrailService.failure("retrieval-augmented-llm-create", e)
                .with("projectKey", projectKey)
                .with("name", proto.name)
                .with("type", SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM.toString())
                .emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.GET)
    public @ResponseBody RetrievalAugmentedLLMDTO getRetrievalAugmentedLLM(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String retrievalAugmentedLLMId
    ) throws Exception, CodedException, DKUSecurityException {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // The saved model is loaded by id, then its type is checked, so an id that names an
            // agent or another saved model is rejected with an IllegalArgumentException.
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            return new RetrievalAugmentedLLMDTO(sm);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.PUT)
    public void saveRetrievalAugmentedLLM(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String retrievalAugmentedLLMId,
            @RequestBody RetrievalAugmentedLLMDTO llmDTO
    ) throws Exception, CodedException, DKUSecurityException {
        // The caller is taken from the write transaction's user here, not resolved again from the
        // request.
        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            // Only the version list from the body is applied. The DTO's activeVersion and other
            // fields are not copied onto the saved model.
            sm.inlineVersions = llmDTO.versions;
            savedModelsDAO.save(sm);
            rwt.commit("Saved retrieval-augmented LLM " + retrievalAugmentedLLMId);
        }
    }

    @AuditedCall({"msgType", "retrieval-augmented-llm-delete", "projectKey", "${projectKey}", "retrievalAugmentedLLMId", "${retrievalAugmentedLLMId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/retrieval-augmented-llms/{retrievalAugmentedLLMId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteRetrievalAugmentedLLM(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String retrievalAugmentedLLMId
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The type check comes before the delete, so this endpoint cannot remove a saved model
            // of another type that happens to share the id.
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, retrievalAugmentedLLMId);
            if (sm.savedModelType != SavedModel.SavedModelType.RETRIEVAL_AUGMENTED_LLM) throw new IllegalArgumentException("Not a retrieval-augmented LLM");
            savedModelsDAO.delete(projectKey, retrievalAugmentedLLMId);
            // The flow graph cache is cleared after the delete and before commit, as for knowledge
            // banks.
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted retrieval-augmented-llm " + retrievalAugmentedLLMId);
        }
    }

    /** A prototype agent used for creation */
    class ProtoAgent {
        /**
         * Request body for creating an agent. type selects the creation path in createAgent, and
         * pluginAgentType is only used for PLUGIN_AGENT.
         */
        String name;
        SavedModel.SavedModelType type;
        String pluginAgentType;
        /**
         * mode is only read for TOOLS_USING_AGENT. It defaults to SIMPLE, so a body without mode
         * creates a tools-using agent instead of a structured one.
         */
        @Deprecated
        SavedModel.ToolsUsingAgentMode mode = SavedModel.ToolsUsingAgentMode.SIMPLE;
        String zoneId;
    }

    /**
     * Compared with the retrieval-augmented LLM DTO, this one also carries the agent's name and
     * concrete type, since the agents endpoints cover several agent types.
     */
    static class AgentDTO extends FakeTaggableObject {
        public String activeVersion;
        public String name;
        public SavedModel.SavedModelType type;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();

        AgentDTO(SavedModel sm) {
            this.projectKey = sm.projectKey;
            this.id = sm.id;
            this.name = sm.name;
            this.type = sm.savedModelType;
            this.activeVersion = sm.activeVersion;
            this.versions = sm.inlineVersions;
        }
    }

    @AuditedCall({"msgType", "agents-list", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents", method = RequestMethod.GET)
    public @ResponseBody List<AgentDTO> listAgents(
            HttpServletRequest req,
            @PathVariable String projectKey
    ) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Unlike the retrieval-augmented LLM listing, the filter accepts every type for which
            // isAgent() is true, so the list can mix agent kinds.
            return savedModelsDAO.listUnsafe(projectKey).stream()
                    .filter(sm -> sm.savedModelType.isAgent())
                    .map(AgentDTO::new)
                    .toList();
        }
    }

    @AuditedCall({"msgType", "agent-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents", method = RequestMethod.POST)
    public @ResponseBody Id createAgent(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @RequestBody ProtoAgent proto
    ) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        try {
            SavedModel sm = null;
            // Each agent type has its own creation path. All of them except PYTHON_AGENT create
            // the agent and its first version in a single service call.
            switch (proto.type) {
                case PYTHON_AGENT:
                    // For Python agents, the agent and its first version are created in two
                    // separate calls, so the agent is created before its version exists.
                    sm = agentsService.createAgent(authCtx, projectKey, proto.type, proto.name, proto.zoneId);
                    SavedModel.SavedModelInlineVersion smiv = new SavedModel.SavedModelInlineVersion();
                    // The first version is named "v1", tagged with the caller's identifier as
                    // creator, and starts with empty Python agent settings.
                    smiv.versionId = "v1";
                    smiv.creationTag = new VersionTag(authCtx.getIdentifier());
                    smiv.pythonAgentSettings = new SavedModel.PythonAgentSettings();
                    agentsService.createVersion(authCtx, sm, smiv.versionId, smiv);
                    break;

                case PLUGIN_AGENT:
                    sm = agentsService.createPluginAgentAndVersion(authCtx, projectKey, proto.pluginAgentType, proto.name, proto.zoneId);
                    break;

                case TOOLS_USING_AGENT:
                    // A tools-using request with mode BLOCKS_GRAPH is turned into a structured
                    // agent, the same as the STRUCTURED_AGENT case. Any other mode creates a
                    // tools-using agent.
                    if (proto.mode == SavedModel.ToolsUsingAgentMode.BLOCKS_GRAPH) {
                        sm = agentsService.createStructuredAgentAndVersion(authCtx, projectKey, proto.name, proto.zoneId);
                    } else {
                        sm = agentsService.createToolsUsingAgentAndVersion(authCtx, projectKey, proto.name, proto.zoneId);
                    }
                    break;

                case STRUCTURED_AGENT:
                    sm = agentsService.createStructuredAgentAndVersion(authCtx, projectKey, proto.name, proto.zoneId);
                    break;

                // Any other type, such as RETRIEVAL_AUGMENTED_LLM, is rejected. Because this throw
                // is inside the try, a failure audit record is emitted for it as well.
                default: throw new IllegalArgumentException("Invalid agent type");
            }

            // The audit record uses the type that was requested, so a BLOCKS_GRAPH tools-using
            // request is logged as TOOLS_USING_AGENT even though a structured agent was created.
            auditTrailService.generic("agent-create")
                    .with("projectKey", projectKey)
                    .with("id", sm.id)
                    .with("name", proto.name)
                    .with("type", proto.type.toString())
                    .emit();
            return new Id(sm.id);
        } catch (Exception e) {
            auditTrailService.failure("agent-create", e)
                    .with("projectKey", projectKey)
                    .with("name", proto.name)
                    .with("type", proto.type.toString())
                    .emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "agent-get", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.GET)
    public @ResponseBody AgentDTO getAgent(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String agentId
    ) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            // The id must name a saved model whose type passes isAgent(). Any other saved model is
            // rejected with IllegalArgumentException.
            if (!sm.savedModelType.isAgent()) throw new IllegalArgumentException("Not an agent");
            return new AgentDTO(sm);
        }

    }

    @AuditedCall({"msgType", "agent-save", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.PUT)
    public void saveAgent(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @RequestBody AgentDTO agentDTO
    ) throws Exception {
        try (RWTransaction rwt = transactionService.beginWriteForAPI(req)) {
            // As in saveRetrievalAugmentedLLM, the privilege is checked against the transaction's
            // user.
            permissionsService.checkProjectPrivileges(rwt.getUser(), projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!sm.savedModelType.isAgent()) throw new IllegalArgumentException("Not an agent");
            // Only the version list is replaced. The DTO's name, type and activeVersion are not
            // copied, so none of them can be changed through this endpoint.
            sm.inlineVersions = agentDTO.versions;
            savedModelsDAO.save(sm);
            rwt.commit("Saved agent " + " " + agentId);
        }
    }

    @AuditedCall({"msgType", "agent-delete", "projectKey", "${projectKey}", "agentId", "${agentId}"})
    @RequestMapping(value = "/publicapi/projects/{projectKey}/agents/{agentId}", method = RequestMethod.DELETE)
    @ResponseStatus(value = HttpStatus.NO_CONTENT)
    public void deleteAgent(
            HttpServletRequest req,
            @PathVariable String projectKey,
            @PathVariable String agentId
    ) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The agent is loaded and type-checked first, so the delete only runs for saved models
            // that are agents.
            var sm = savedModelsDAO.getMandatoryUnsafe(projectKey, agentId);
            if (!sm.savedModelType.isAgent()) throw new IllegalArgumentException("Not an agent");
            savedModelsDAO.delete(projectKey, agentId);
            // The flow graph cache is cleared before the commit so later reads of the graph no
            // longer show the deleted agent.
            flowGraphService.invalidateCache(projectKey);
            t.commit("Deleted agent " + agentId);
        }
    }
}
