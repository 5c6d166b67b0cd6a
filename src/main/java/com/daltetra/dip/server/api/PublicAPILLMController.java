/*
 * Serves the project-scoped public LLM endpoints as Spring handlers: batched completions, one
 * streamed completion, embeddings, image generation, rerankings, model listing, and
 * chat-completions and responses endpoints shaped like the OpenAI API. Each POST handler parses
 * its body and decodes the model id into an LLMStructuredRef. It then authenticates, checks
 * project access (and cross-project saved-model access) and sets the thread's compute-usage
 * context, all inside one short read transaction, before any model call. For completions,
 * embeddings and images, guardrail settings are merged from connection, model and request levels,
 * and are dropped when the request carries a valid bypass token. After each call the handlers
 * report compute usage, may store images in the connection's audit managed folder, and emit audit
 * events, while the OpenAI-style handlers reuse the native completion paths and only convert
 * requests, responses and errors.
 */
package com.daltetra.dip.server.api;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAllocationTagsUtils;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.PretrainedModelsService;
import com.daltetra.dip.llm.audit.ImageAuditManagedFolderService;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsBypassTokensService;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshClient;
import com.daltetra.dip.llm.online.LLMMeshClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.online.LLMTracingUtils;
import com.daltetra.dip.llm.utils.StreamingChunkEmitter;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.resourceusage.ComputeResourceUsageTicketUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.openai.OpenAIAPIConverter;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse;
import com.daltetra.dip.server.api.openai.OpenAIModels;
import com.daltetra.dip.server.api.openai.OpenAIResponseRequest;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse;
import com.daltetra.dip.server.api.openai.OpenAIResponsesStreamingManager;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonArray;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPILLMController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Detects requests sent by a guardrail itself; when its token is valid, each handler that
     * resolves guardrails replaces the merged pipeline settings with null, so no guardrails are
     * applied to that request.
     */
    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;

    @Autowired
    private PretrainedModelsService pretrainedModelsService;

    /**
     * Writes image bytes through a managed folder handler and returns the stored path; used both
     * for completion image inputs and for generated images and their source image.
     */
    @Autowired
    private ImageAuditManagedFolderService imageAuditService;

    @Autowired
    private ProjectsService projectsService;

    /**
     * Resolves the audit managed folder named in a connection's parameters; every lookup in this
     * class opens its own read transaction around it.
     */
    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    /**
     * Audit failure category shared by the native completion endpoints and by every OpenAI-style
     * error path through handleOpenAIError; embeddings, images and rerankings use their own
     * literal categories.
     */
    private static final String LLM_COMPLETION_AUDIT_CATEGORY = "llm-completion-query";

    private void checkAccessSavedModel(AuthCtx authCtx, String projectKey, String savedModelSmartId)
        throws IOException, DKUSecurityException {
        // Resolves the possibly short saved model id relative to projectKey; when the model lives
        // in projectKey itself nothing more is checked here, because the caller has already
        // verified access to that project.
        AnyLoc smartId = AnyLoc.resolveSmart(projectKey, savedModelSmartId);
        String sourceProjectKey = smartId.getProjectKey();
        if (!Objects.equals(sourceProjectKey, projectKey)) {
            // we might be querying a saved model in another project which we can access.
            try {
                permissionsService.checkAnyProjectAccess(authCtx, sourceProjectKey);
            } catch (DKUSecurityException ignored) {
                // Access to the whole source project is enough; when it is denied, that exception
                // is dropped and the narrower saved-model read/use check runs instead, which
                // throws if it fails as well.
                projectsService.failIfNoSavedModelReadUseAccess(authCtx, smartId, projectKey);
            }
        }
    }

    /**
     * Authenticates from the request's ticket or key, requires some access to projectKey, then
     * stores a compute-resource-usage context on the current thread, built from the ticket or key
     * usage when possible and otherwise by the fallback lambda, which ignores its argument and
     * builds an LLM-API context from authCtx and projectKey.
     */
    private AuthCtx authAndSetCRUContext(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req);
        AuthCtx authCtx = authCtxUsage.getAuthCtx();
        permissionsService.checkAnyProjectAccess(authCtx, projectKey);
        ComputeResourceUsageTicketUtils.setCRUContextInThreadFromAuthCtxUsageWithFallback(req, authCtxUsage,
            (authx) -> ComputeResourceUsageContext.forLLMAPI(authCtx, projectKey));
        return authCtx;
    }

    /**
     * Runs all authentication and permission checks inside one read transaction that is closed on
     * return, so no transaction is held during the model call that follows; the saved-model check
     * runs only when the ref points at a saved model.
     */
    private AuthCtx authAndCheckAccessAndSetCRUContext(HttpServletRequest req, String projectKey, LLMStructuredRef llmRef) throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authAndSetCRUContext(req, projectKey);
            if (llmRef.savedModelSmartId != null) {
                checkAccessSavedModel(authCtx, projectKey, llmRef.savedModelSmartId);
            }
            return authCtx;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/completions", method = RequestMethod.POST)
    public CompletionsResponse runCompletions(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The body is parsed before the try block, so a body that cannot be read surfaces as an
        // error without a completion failure audit event.
        CompletionsRequest completionsRequest = getRequestBodyAs(req, CompletionsRequest.class);
        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            return getCompletionsResponse(req, projectKey, completionsRequest, authCtx);
        } catch (Exception e) {
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Shared by the native batch endpoint and both non-streamed OpenAI-style endpoints: resolves
     * guardrails, runs all queries through one mesh client, reports total usage, stores input
     * images, emits one audit per query and returns the responses in query order. The caller must
     * already have authenticated; the model id is decoded again from the request rather than
     * passed in.
     */
    private CompletionsResponse getCompletionsResponse(HttpServletRequest req, String projectKey, CompletionsRequest completionsRequest, AuthCtx authCtx) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(completionsRequest.llmId);
        GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
        // The request's own guardrails field is merged with the connection- and model-level
        // settings; the bypass check below can still discard the merged result.
        GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, completionsRequest.guardrails);
        if (bypassTokensService.hasValidBypassToken(req)) {
            logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
            guardrailsPipelineSettings = null;
        }
        // The query count is given to the factory, and try-with-resources closes the client on
        // every exit path, including the exceptions thrown below.
        try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, completionsRequest.queries.size())) {
            EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();
            // Runs before any query is sent or audited, so a failure here leaves nothing sent to
            // the model.
            llmMeshClient.throwIfBadImageAuditFolder();
            // Tool validation audits are emitted for each query before the completion call, so
            // they are recorded even if completeQueries then throws.
            for (LLMClient.SingleCompletionQuery query: completionsRequest.queries) {
                LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), query);
            }
            List<LLMClient.SimpleCompletionResponseOrError> responses = llmMeshClient.completeQueries(completionsRequest.queries, completionsRequest.settings);

            // Usage is one total for the whole batch; allocation tags are taken from the first
            // query only, and an empty batch reports its usage without tags.
            ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.COMPLETION);
            if(cru != null){
                if (!completionsRequest.queries.isEmpty()) {
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(completionsRequest.queries.get(0), cru);
                }
                cruReportingService.reportComplete(cru);
            }

            AbstractLLMConnection llmConnection = llmMeshClient.getConnection();
            // Stays null when the connection is missing or does not store images, which makes
            // saveImageInputToManageFolder return empty lists for every query.
            ManagedFolder mf = null;
            if(llmConnection != null && llmConnection.getLLMConnectionParams().storeImages){
                logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                // The folder lookup opens its own read transaction because the one used during
                // authentication has already been closed.
                try (Transaction t = transactionService.beginRead()) {
                    mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                }
            }
            // Responses are paired with queries by position, which relies on completeQueries
            // returning one response per query in the same order; each query's images are saved
            // before its audit so the stored paths can be attached to that audit.
            for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                List<String> savedImagePaths = saveImageInputToManageFolder(completionsRequest.queries.get(recordIdx), mf);
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), completionsRequest.queries.get(recordIdx), responses.get(recordIdx), savedImagePaths);
            }
            CompletionsResponse ret = new CompletionsResponse();
            ret.responses = responses;
            return ret;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/streamed-completion", method = RequestMethod.POST)
    public void streamCompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        FullCompletionRequest request = getRequestBodyAs(req, FullCompletionRequest.class);

        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);

            // The three false flags select the native format: chunks go through the base
            // StreamingChunkEmitter behaviour, no usage chunk is added and the chat-completions
            // emitter is used.
            streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), false, false, false);
        } catch (Exception e) {
            // Any failure, whether before or during streaming, is audited and logged here, then
            // rethrown as an IOException that keeps the original as its cause.
            auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
                .with("projectKey", projectKey).emit();
            logger.warn("Got error from LLM", e);
            throw new IOException("Failed to stream LLM completion", e);
        }
    }

    /**
     * Streams in the responses-API event format when isOpenAI is set, handing chunks, the footer
     * and refusals to an OpenAIResponsesStreamingManager that writes to this emitter's SSE channel
     * with the response id and model id; otherwise chunks and footer fall back to the base format.
     * It is static because it uses nothing from the controller.
     */
    public static class OpenAICompatibleResponseStreamingChunkEmitter extends StreamingChunkEmitter {
        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final OpenAIResponsesStreamingManager manager;

        public OpenAICompatibleResponseStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            // The id is "resp_" followed by a freshly generated short key and is created only in
            // OpenAI mode; otherwise it is null, and the manager still receives that null.
            openAIResponseId = isOpenAI ? "resp_" + SecretKeyGenerator.generateSmall() : null;
            manager = new OpenAIResponsesStreamingManager(this.miniSSEEmitter, openAIResponseId, enrichedLLMRef.id);
        }

        @Override
        public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            if (isOpenAI) {
               manager.processChunk(chunk);
            } else {
                super.emitCompletionChunk(chunk);
            }
        }

        @Override
        public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
           if (isOpenAI) {
               manager.processFooter(footer);
           } else {
               super.emitCompletionFooter(footer);
           }
        }

        @Override
        public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
            // Refusals go to the manager whatever isOpenAI says; streamCompletion only calls this
            // in OpenAI mode.
            manager.handleRefusal(scre);
        }
    }

    /**
     * Chat-completions counterpart: in OpenAI mode every chunk and the footer are converted to
     * chat-completion chunk JSON and sent as events with no event name, otherwise the base format
     * is used. One instance serves exactly one streamed completion, since it holds a single
     * response id and per-stream tool-call state.
     */
    public class OpenAICompatibleStreamingChunkEmitter extends StreamingChunkEmitter {
        public final String openAIResponseId;
        private final boolean isOpenAI;
        private final boolean includeUsage;
        private final EnrichedLLMStructuredRef enrichedLLMRef;
        /**
         * Turns true on the first chunk carrying a tool call with a non-null id and never resets;
         * the footer conversion receives it, so the closing chunk depends on whether tool calls
         * were streamed earlier.
         */
        private boolean hasStreamedToolCalls = false;

        public OpenAICompatibleStreamingChunkEmitter(MiniSSEEmitter emitter, boolean isOpenAI,
                boolean includeUsage, EnrichedLLMStructuredRef enrichedLLMRef) {
            super(emitter);
            this.isOpenAI = isOpenAI;
            // "chatcmpl-" followed by a generated short key, stamped on every chunk, footer, usage
            // and refusal event of this stream; null in native mode.
            openAIResponseId = isOpenAI ? "chatcmpl-" + SecretKeyGenerator.generateSmall() : null;
            this.includeUsage = includeUsage;
            this.enrichedLLMRef = enrichedLLMRef;
        }

        @Override
        public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
            if (isOpenAI) {
                // Remember once a tool call with an id has been streamed
                if (chunk.toolCalls != null && !hasStreamedToolCalls) {
                    for (LLMClient.AbstractToolCall toolCall : chunk.toolCalls) {
                        if (toolCall.id != null) {
                            hasStreamedToolCalls = true;
                            break;
                        }
                    }
                }
                // Each converted chunk goes out as its own event with a null event name; the
                // trailing false is passed the same way by every send in this file.
                miniSSEEmitter.sendEventWithData(null, JSON.json(
                        OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, chunk)), false);
            } else {
                super.emitCompletionChunk(chunk);
            }
        }

        @Override
        public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
            if (isOpenAI) {
                // The footer becomes the closing chunk; usage follows as a separate extra event
                // only when includeUsage was requested by the caller.
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkResponse(enrichedLLMRef.id, openAIResponseId, footer, hasStreamedToolCalls)), false);
                if (includeUsage) {
                    miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIChunkUsageResponse(enrichedLLMRef.id, openAIResponseId, footer)), false);
                }
            } else {
                super.emitCompletionFooter(footer);
            }
        }

        @Override
        public void handleRefusalStreamingMode(String llmId,
                LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
            // A refusal is sent as a content chunk, then a closing chunk, then a usage chunk if
            // requested, so an OpenAI client receives a stream that ends normally rather than an
            // error.
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(llmId, openAIResponseId, scre)), false);
            miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(llmId, openAIResponseId)), false);
            if (includeUsage) {
                miniSSEEmitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(llmId, openAIResponseId, scre)), false);
            }
        }
    }

    /**
     * Core streaming path for the native endpoint and both OpenAI-style streamed endpoints. The
     * emitter chosen by isResponsesAPI writes chunks as LLMMeshStreamClient produces them under
     * the resolved guardrails; after the stream ends, usage is reported, input images stored and
     * the completion audited. Only then is an unsuccessful result turned into an exception, except
     * refusals in OpenAI mode, which are streamed as refusal events; both clients close on every
     * exit.
     */
    private void streamCompletion(HttpServletRequest httpReq, HttpServletResponse resp, String projectKey, FullCompletionRequest request, AuthCtx authCtx,
                                  MiniSSEEmitter emitter, boolean isOpenAI, boolean includeUsage, boolean isResponsesAPI) throws Exception {
        LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);

        try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef)) {
            llmClient.throwIfBadImageAuditFolder();
            // The tool validation audit uses the decoded ref, since the enriched ref is only
            // fetched a few steps later.
            LLMAuditHelper.emitToolValidationAuditsIfNeeded(auditTrailService, llmRef, llmClient.getConnection(), request.query);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            // Same bypass rule as the batch path, but resolved after the client is created and
            // after the tool audit.
            if (bypassTokensService.hasValidBypassToken(httpReq)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
            // Logs the copy returned by getSafeForLoggingCopy, not the query object itself.
            logger.info("Sending single completion query to LLM:  " + JSON.log(request.query.getSafeForLoggingCopy()));
            StreamingChunkEmitter streamingChunkEmitter;
            // Native and chat-completions requests use OpenAICompatibleStreamingChunkEmitter; only
            // the responses endpoint sets isResponsesAPI, and includeUsage is not passed to the
            // responses emitter.
            if (!isResponsesAPI) {
              streamingChunkEmitter = new OpenAICompatibleStreamingChunkEmitter(emitter, isOpenAI, includeUsage, enrichedLLMRef);
            } else {
              streamingChunkEmitter = new OpenAICompatibleResponseStreamingChunkEmitter(emitter, isOpenAI, enrichedLLMRef);
            }
            try (LLMMeshStreamClient streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, enrichedLLMRef, guardrailsPipelineSettings,
                                streamingChunkEmitter)) {
                // Returns the aggregated result after streaming; usage, image storage, audit and
                // error handling below all work from it.
                LLMClient.SimpleCompletionResponseOrError scre = streamClient.streamComplete(request.query, request.settings);
                ComputeResourceUsage cru = streamClient.getTotalCRU();
                if(cru != null){
                    // Unlike the batch path, allocation tags come from this single query, and only
                    // when usage is available.
                    LLMAllocationTagsUtils.addAllocationTagsToCRU(request.query, cru);
                    cruReportingService.reportComplete(cru);
                }
                AbstractLLMConnection llmConnection = llmClient.getConnection();
                ManagedFolder mf = null;
                // As in the batch path, the folder is looked up only when the connection stores
                // images; otherwise mf stays null and no paths are saved.
                if(llmConnection != null && llmConnection.getLLMConnectionParams().storeImages){
                    logger.info(String.format("Storing images in '%s'.", llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                    try (Transaction t = transactionService.beginRead()) {
                        mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmConnection.getLLMConnectionParams().imageAuditManagedFolderRef));
                    }
                }
                List<String> savedImagePaths = saveImageInputToManageFolder(request.query, mf);
                LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), request.query, scre, savedImagePaths);
                // Native mode throws RefusalException for a refusal and a plain Exception for any
                // other error; OpenAI mode throws a plain Exception for non-refusal errors and
                // streams refusals instead. Example: isOpenAI=true with errorType REFUSAL skips
                // both throws and reaches handleRefusalStreamingMode; isOpenAI=false with REFUSAL
                // throws RefusalException.
                if (!scre.ok) {
                    if (!isOpenAI || scre.errorType != LLMClient.LLMErrorType.REFUSAL){
                        if(scre.errorType == LLMClient.LLMErrorType.REFUSAL){
                            throw new LLMClient.RefusalException(scre.errorMessage);
                        }
                        throw new Exception(scre.errorMessage);
                    }
                    streamingChunkEmitter.handleRefusalStreamingMode(request.llmId, scre);
                }
            }
        }
    }

    private void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre, MiniSSEEmitter emitter, StreamingChunkEmitter streamingChunkEmitter, boolean includeUsage) throws Exception {
        if (streamingChunkEmitter instanceof OpenAICompatibleStreamingChunkEmitter openAICompatibleStreamingChunkEmitter) {

            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalChunk(llmId, openAICompatibleStreamingChunkEmitter.openAIResponseId, scre)), false);
            emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalLastChunk(llmId, openAICompatibleStreamingChunkEmitter.openAIResponseId)), false);
            if (includeUsage) {
                emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIRefusalUsage(llmId, openAICompatibleStreamingChunkEmitter.openAIResponseId, scre)), false);
            }
        } else if (streamingChunkEmitter instanceof OpenAICompatibleResponseStreamingChunkEmitter openAICompatibleStreamingChunkEmitter) {
           emitter.sendEventWithData(null, JSON.json(OpenAIAPIConverter.convertToOpenAIResponseRefusalDeltaEvent(openAICompatibleStreamingChunkEmitter.openAIResponseId, scre)), false);
        }
    }

    /**
     * Returns one entry per image part of the query, in order: the stored folder path for inline
     * image data, or the part's URL unchanged otherwise. With mf null it returns an empty list, so
     * callers can pass the result to the audit either way. A handler is built with
     * DSSAuthCtx.newNone() and closed for each inline image.
     */
    private List<String> saveImageInputToManageFolder(LLMClient.SingleCompletionQuery singleCompletionQuery, ManagedFolder mf) throws Exception {
        List<String> savedImagePaths = new ArrayList<>();
        if(mf != null){
            for(LLMClient.ChatMessagePart imagePart: singleCompletionQuery.getImageParts()){
                if(imagePart.containsImageData()){
                    try (ManagedFolderHandler handler = mf.buildHandler(DSSAuthCtx.newNone())) {
                        savedImagePaths.add(imageAuditService.saveImage(imagePart.getImageData(), ImageAuditManagedFolderService.ImageAuditSource.TEXT_GENERATION_INPUT, handler));

                    }
                } else {
                    savedImagePaths.add(imagePart.imageUrl);
                }
            }
        }
        return savedImagePaths;
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/embeddings", method = RequestMethod.POST)
    public EmbeddingsResponse runEmbeddings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // As in runCompletions, parsing happens before the try, so an unreadable body is not
        // audited under the embeddings category.
        EmbeddingsRequest request = getRequestBodyAs(req, EmbeddingsRequest.class);

        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, request.guardrails);
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            // Guardrail settings, possibly null after the bypass check, are handed to the mesh
            // client together with the query count.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, guardrailsPipelineSettings, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                AbstractLLMConnection.ConnectionModelHandle modelHandle = llmMeshClient.getConnection().getLLMModel(llmRef);
                // Capability checks run before any embedding call: any text query against a model
                // not usable for text embedding, or any image query against one not usable for
                // image embedding, raises IllegalArgumentException, which the outer catch audits
                // and rethrows.
                if (request.queries.stream().anyMatch(LLMClient.EmbeddingQuery::hasText) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
                    throw new IllegalArgumentException("Text not supported");
                }
                if (request.queries.stream().anyMatch(LLMClient.EmbeddingQuery::hasImage) && !modelHandle.getModel().canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                    throw new IllegalArgumentException("Image not supported");
                }

                List<LLMClient.SimpleEmbeddingResponseOrError> responses = llmMeshClient.embedQueries(request.queries, request.settings);
                Set<ComputeResourceUsage.LLMUsageType> requestUsagesTypes = new HashSet<>();
                // i walks the responses in step with the queries, assuming one response per query
                // in the same order.
                int i = 0;
                for(LLMClient.EmbeddingQuery query: request.queries){
                    // Each query's own usage type goes into its audit, and the set collects the
                    // distinct types for the aggregate report.
                    ComputeResourceUsage.LLMUsageType queryUsageType = getEmbeddingLLMUsageType(query);
                    requestUsagesTypes.add(queryUsageType);
                    LLMAuditHelper.emitLLMEmbeddingAudit(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), queryUsageType, query.text, responses.get(i));
                    i++;
                }
                // A single distinct type is reported as is; mixed batches, and an empty batch
                // whose set is empty, are reported as MULTIMODAL_EMBEDDING_EXTRACTION. Example:
                // two text-only queries give {TEXT}, reported as TEXT_EMBEDDING_EXTRACTION; one
                // text and one image query give a two-element set, reported as multimodal.
                ComputeResourceUsage.LLMUsageType requestAggUsageType = requestUsagesTypes.size() == 1 ? requestUsagesTypes.iterator().next(): ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(requestAggUsageType);
                if(cru != null){
                    cruReportingService.reportComplete(cru);
                }

                EmbeddingsResponse ret = new EmbeddingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            auditTrailService.failure("llm-embeddings", e)
                .with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/images", method = RequestMethod.POST)
    public LLMClient.ImageGenerationResponseOrError generateImage(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        LLMClient.ImageGenerationQuery generationQuery = getRequestBodyAs(req, LLMClient.ImageGenerationQuery.class);

        // Root trace span for the whole request; child spans for query enforcement, the model call
        // and response enforcement hang off it, and the finished trace and its summed usage are
        // attached to the response.
        try (LLMClient.LLMMeshTraceSpan trace = LLMClient.LLMMeshTraceSpan.start("DKU_LLM_MESH_IMAGE_GENERATION_QUERY")) {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(generationQuery.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
            GuardrailsPipelineSettings guardrailsPipelineSettings = GuardrailsPipelineUtils.mergeEnforcementSettings(connectionGuardrailsPipelineSettings, generationQuery.guardrails);
            if (bypassTokensService.hasValidBypassToken(req)) {
                logger.debug("Request comes from a guardrail, bypassing guardrails for this request");
                guardrailsPipelineSettings = null;
            }
            // Collects guardrail audit data from the query stage, with response-stage data
            // appended to it later.
            JsonArray guardrailAuditData = null;
            // Both the client and the guardrails runner close on every exit; the runner is built
            // from the settings left after the bypass check, which may be null.
            try (LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef);
                 GuardrailsPipelineRunner guardrailsRunner
                         = new GuardrailsPipelineRunner(authCtx, projectKey, guardrailsPipelineSettings)) {
                llmClient.throwIfBadImageAuditFolder();
                // One context is shared by the query pass and the response pass of the guardrails.
                GuardrailRunner.GuardrailContext guardrailContext = new GuardrailRunner.GuardrailContext();
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();
                try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                    GuardrailRunner.ImageGenerationQueryGuardrailResponse guardrailResponse
                            = guardrailsRunner.processImageGenerationQuery(guardrailContext, generationQuery, guardrailSpan, enrichedLLMRef);
                    // PASS and PASS_WITH_AUDIT replace the query with the guardrail's returned
                    // version, and only PASS_WITH_AUDIT keeps audit data; FAIL throws.
                    switch (guardrailResponse.action) {
                        case FAIL:
                            throw guardrailResponse.toException();
                        case PASS:
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            break;
                        case PASS_WITH_AUDIT:
                            generationQuery = guardrailResponse.imageGenerationQuery;
                            guardrailAuditData = guardrailResponse.auditData;
                            break;
                    }
                } catch (Exception e) {
                    logger.warn("Image query guardrail processing failed", e);
                    return LLMClient.ImageGenerationResponseOrError.fromError(e);
                }

                LLMClient.ImageGenerationResponseOrError imgResp;
                try (LLMClient.LLMMeshTraceSpan imageGenSpan = trace.withChildSpan("DKU_LLM_MESH_LLM_CALL")) {
                    // Model errors are captured into an error response instead of thrown, so the
                    // steps below still run with an unsuccessful response.
                    try {
                        LLMClient.ImageGenerationResponse baseResp = llmClient.generateImages(generationQuery);
                        imgResp = LLMClient.ImageGenerationResponseOrError.fromSuccess(baseResp);
                        // The usage recorded on this span feeds LLMTracingUtils.getTotalUsage when
                        // the trace is summed at the end.
                        imageGenSpan.usageMetadata = new LLMClient.UsageMetadata(imgResp);
                    } catch (Exception e) {
                        logger.warn("Image generation failed", e);
                        imgResp = LLMClient.ImageGenerationResponseOrError.fromError(e);
                    }
                }

                // Execute guardrails on successful responses
                if (imgResp.ok) {
                    // Response guardrails only run after a successful generation; FAIL and RETRY
                    // throw out of the request to the outer catch, which audits and rethrows.
                    try (LLMClient.LLMMeshTraceSpan guardrailSpan = trace.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                        GuardrailRunner.ImageGenerationResponseGuardrailResponse guardrailResp =
                                guardrailsRunner.processImageGenerationResponse(guardrailContext, generationQuery, imgResp, guardrailSpan);
                        switch (guardrailResp.action) {
                            case FAIL:
                                throw guardrailResp.toException();
                            case PASS:
                                imgResp = guardrailResp.imageGenerationResponse;
                                break;
                            case PASS_WITH_AUDIT:
                                imgResp = guardrailResp.imageGenerationResponse;
                                // appendIntoJsonArray combines this stage's audit data with
                                // whatever the query stage left, which may be null.
                                guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResp.auditData);
                                break;
                            case RETRY:
                                throw new NotImplementedException("Retry on image-generation guardrails");
                        }
                    }
                }

                // Usage is fetched with the enriched ref; the lines below count the request as one
                // query and one cache miss on top of what the client recorded.
                ComputeResourceUsage cru = llmClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.IMAGE_GENERATION, enrichedLLMRef);
                if(cru != null){
                    // Count the image generation as one uncached query
                    cru.llmUsage.totalQueries += 1;
                    cru.llmUsage.cacheMissQueries += 1;
                    cruReportingService.reportComplete(cru);
                }

                String originalImagePath = null;
                List<String> outputImagePaths = new ArrayList<>();
                // Images are stored only when the connection enables it and the response holds at
                // least one image; outputs are saved first, then the query's original image if it
                // has one, all through one handler.
                if (llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams().storeImages && !imgResp.images.isEmpty()) {
                    logger.info(String.format("Storing images in '%s'", llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    ManagedFolder mf;
                    try (Transaction t = transactionService.beginRead()) {
                        mf = managedFolderDAO.getMandatory(AnyLoc.resolveFull(llmClient.getConnection().getLLMConnectionParams().imageAuditManagedFolderRef));
                    }
                    try (ManagedFolderHandler handler = mf.buildHandler(DSSAuthCtx.newNone())) {
                        for (LLMClient.ImageGenerationImage img: imgResp.images) {
                            outputImagePaths.add(imageAuditService.saveImage(img.data, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_OUTPUT, handler));
                        }
                        if (generationQuery.originalImage != null) {
                            originalImagePath = imageAuditService.saveImage(generationQuery.originalImage, ImageAuditManagedFolderService.ImageAuditSource.IMAGE_GENERATION_INPUT, handler);
                        }
                    }
                }
                // Guardrail audit data, the full trace and the usage summed from it are attached
                // to the response before the audit event, so the audit sees the completed
                // response.
                imgResp.guardrailsAuditData = guardrailAuditData;
                imgResp.trace = trace;
                imgResp.totalUsage = LLMTracingUtils.getTotalUsage(trace);
                LLMAuditHelper.emitLLMImageGenerationAudit(auditTrailService, enrichedLLMRef, llmClient.getConnection(), generationQuery, imgResp, originalImagePath, outputImagePaths);
                return imgResp;
            }
        } catch (Exception e) {
            auditTrailService.failure("llm-images", e)
                    .with("projectKey", projectKey).emit();
            throw e;
        }
    }

    @AuditInline
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/rerankings", method = RequestMethod.POST)
    public RerankingsResponse runRerankings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        LLMClient.RerankingsRequest request = getRequestBodyAs(req, LLMClient.RerankingsRequest.class);

        try {
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(request.llmId);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            // Rerankings pass null guardrail settings, so no guardrail pipeline or bypass check
            // applies to them.
            try (LLMMeshClient llmMeshClient = LLMMeshClientFactory.get(authCtx, projectKey, llmRef, null, null, request.queries.size())) {
                EnrichedLLMStructuredRef enrichedLLMRef = llmMeshClient.getEnrichedRef();

                List<LLMClient.SingleRerankingResponseOrError> responses = llmMeshClient.rerankQueries(request.queries, request.settings);
                ComputeResourceUsage cru = llmMeshClient.getTotalCRU(ComputeResourceUsage.LLMUsageType.RERANKING);
                if(cru != null){
                    cruReportingService.reportComplete(cru);
                }
                for (int recordIdx = 0; recordIdx < responses.size(); recordIdx++) {
                    // One audit per response index, built from the query alone; the reranking
                    // result itself is not passed to it.
                    LLMAuditHelper.emitLLMRerankingAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmMeshClient.getConnection(), request.queries.get(recordIdx));
                }

                RerankingsResponse ret = new RerankingsResponse();
                ret.responses = responses;
                return ret;
            }
        } catch (Exception e) {
            auditTrailService.failure("llm-reranking", e)
                .with("projectKey", projectKey).emit();
            throw e;
        }
    }

    /**
     * Classifies one embedding query: image plus text gives MULTIMODAL, image only gives IMAGE,
     * and everything else, including a query with neither, gives TEXT.
     */
    static private ComputeResourceUsage.LLMUsageType getEmbeddingLLMUsageType(LLMClient.EmbeddingQuery query){
        if(query.hasImage() && query.hasText()){
            return ComputeResourceUsage.LLMUsageType.MULTIMODAL_EMBEDDING_EXTRACTION;
        } else if(query.hasImage()){
            return ComputeResourceUsage.LLMUsageType.IMAGE_EMBEDDING_EXTRACTION;
        }
        return ComputeResourceUsage.LLMUsageType.TEXT_EMBEDDING_EXTRACTION;
    }

    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms", method = RequestMethod.GET)
    public List<EnrichedLLMStructuredRef> listLLMs(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @RequestParam(defaultValue = "GENERIC_COMPLETION") String purpose) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Requires the READ_CONF privilege on the project, a different check from the
            // any-access check of the POST endpoints.
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // purpose is converted with Enum.valueOf, so an unknown name throws
            // IllegalArgumentException; omitted, it defaults to GENERIC_COMPLETION.
            return pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.valueOf(purpose)).identifiers;
        }
    }

    @AuditedCall({"msgType", "llm-mesh-llms-list", "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/models", method = RequestMethod.GET)
    public OpenAIModels listOpenAIModels(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Maps every model available for GENERIC_COMPLETION to an entry carrying only its id,
            // keeping the service's order.
            List<OpenAIModels.OpenAIModel> openAIModelList = pretrainedModelsService.listAvailableLLMs(authCtx, projectKey, AbstractLLMConnection.LLMUsagePurpose.GENERIC_COMPLETION).identifiers.stream().map(enrichedLLMStructuredRef -> {
                OpenAIModels.OpenAIModel openAIModel = new OpenAIModels.OpenAIModel();
                openAIModel.id = enrichedLLMStructuredRef.id;
                return openAIModel;
            }).collect(Collectors.toList());
            OpenAIModels openAIModels = new OpenAIModels();
            openAIModels.data = openAIModelList;
            return openAIModels;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/chat/completions", method = RequestMethod.POST)
    public void runOpenAICompletion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // The URI is read up front so every error branch can log it.
        final String requestURI = req.getRequestURI();
        try {
            OpenAIChatCompletionRequest openAIChatCompletionRequest = getRequestBodyAs(req, OpenAIChatCompletionRequest.class);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIChatCompletionRequest.model);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            // Only an explicit stream=true switches to SSE; null or false take the JSON path
            // below.
            if(Boolean.TRUE.equals(openAIChatCompletionRequest.stream)) {
                openaiStreamCompletion(resp, projectKey, openAIChatCompletionRequest, authCtx, req);
                return;
            }

            CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIChatCompletionRequest);
            // Reuses getCompletionsResponse, so guardrails, usage, image storage and auditing
            // match the native batch endpoint exactly.
            OpenAIChatCompletionResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIChatCompletionRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));
            // An error carried inside the converted response, with a non-empty message, sets
            // status 400 while still writing the full body.
            if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            writeJSON(resp, response);
        } catch (DKUSecurityException e) {
            // Errors are written as an OpenAI error body instead of rethrown: security failures
            // give 403, malformed requests and illegal or unsupported arguments give 400, and
            // anything else gives 500.
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            // Do not fail, the error is written as an OpenAI error response
            writeOpenAIChatCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/projects/{projectKey}/llms/openai/v1/responses", method = RequestMethod.POST)
    public void runOpenAIResponse(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        final String requestURI = req.getRequestURI();
        // Same flow and status mapping as runOpenAICompletion, for the responses-API shape.
        try {
            OpenAIResponseRequest openAIResponseRequest = getRequestBodyAs(req, OpenAIResponseRequest.class);
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(openAIResponseRequest.model);
            AuthCtx authCtx = authAndCheckAccessAndSetCRUContext(req, projectKey, llmRef);
            // A streamed responses request always asks streamCompletion for usage, with no
            // stream_options check.
            if(Boolean.TRUE.equals(openAIResponseRequest.stream)) {
                openAIStreamResponse(resp, projectKey, openAIResponseRequest, authCtx, req);
                return;
            }
            // The non-streamed responses request goes through the same batch path as chat
            // completions, then is converted back to the responses shape.
            CompletionsRequest completionsRequest = OpenAIAPIConverter.convertToCompletionRequest(openAIResponseRequest);
            OpenAIResponseResponse response = OpenAIAPIConverter.convertToOpenAIResponse(openAIResponseRequest, getCompletionsResponse(req, projectKey, completionsRequest, authCtx));
            if (response.error != null && !Strings.isNullOrEmpty(response.error.message)) {
                resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            }
            writeJSON(resp, response);
        } catch (DKUSecurityException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, requestURI);
        } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, requestURI);
        } catch (Exception e) {
            // Do not fail, the error is written as an OpenAI error response
            writeOpenAIResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, requestURI);
        }
    }

    private void openAIStreamResponse(HttpServletResponse resp, String projectKey, OpenAIResponseRequest openAIResponseRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        final String requestURI = req.getRequestURI();
        // Errors inside this block are sent as one SSE error event instead of propagating, using
        // the same 403, 400 and 500 mapping as the JSON endpoints.
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIResponseRequest);
                streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), true, true, true);
            } catch (DKUSecurityException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                // Do not fail, the error is written as an OpenAI error response
                writeOpenAIStreamResponseErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                 // The closing [DONE] event is sent in every case, after either the streamed data
                 // or the error event.
                 emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    private void openaiStreamCompletion(HttpServletResponse resp, String projectKey, OpenAIChatCompletionRequest openAIChatCompletionRequest, AuthCtx authCtx, HttpServletRequest req) throws Exception {
        final String requestURI = req.getRequestURI();
        try (MiniSSEEmitter emitter = new MiniSSEEmitter(resp, false)) {
            try {
                FullCompletionRequest request = OpenAIAPIConverter.convertToFullCompletionRequest(openAIChatCompletionRequest);
                // Usage is streamed only when stream is true and stream_options.include_usage is
                // true. Example: a body with stream true and no stream_options gives false; stream
                // true with include_usage true gives true.
                boolean includeUsage = Boolean.TRUE.equals(openAIChatCompletionRequest.stream) && openAIChatCompletionRequest.stream_options != null && Boolean.TRUE.equals(openAIChatCompletionRequest.stream_options.include_usage);
                streamCompletion(req, resp, projectKey, request, authCtx, new MiniSSEEmitter(resp, false), true, includeUsage, false);
            } catch (DKUSecurityException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_FORBIDDEN, emitter, requestURI);
            } catch (DKUControllerBase.MalformedRequestException | IllegalArgumentException | UnsupportedOperationException e) {
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_BAD_REQUEST, emitter, requestURI);
            } catch (Exception e) {
                // Do not fail, the error is written as an OpenAI error response
                writeOpenAIChatStreamCompletionErrorResponse(e, projectKey, resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, emitter, requestURI);
            } finally {
                // As for responses, [DONE] always ends the stream, whether it completed or an
                // error event was sent.
                emitter.sendEventWithData(null, "[DONE]", false);
            }
        }
    }

    /**
     * Common tail of the four OpenAI error writers: audit under the completion category, log, set
     * the status, then hand the prepared body to the delivery callback, which writes either a
     * whole JSON response or one SSE event. The status is set before delivery so a JSON body is
     * written with it.
     */
    private <T> void handleOpenAIError(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI, T errorResponse, ExceptionUtils.ThrowingConsumer<T, Exception> deliveryMechanism) throws Exception {
        auditTrailService.failure(LLM_COMPLETION_AUDIT_CATEGORY, e)
            .with("projectKey", projectKey).emit();
        logOpenAIAPIException(requestURI, e);
        resp.setStatus(errorCode);
        deliveryMechanism.accept(errorResponse);
    }

    /**
     * Builds a chat-completions error body whose message comes from
     * ExceptionUtils.getMessageWithCauses, delivered as the whole JSON response.
     */
    private void writeOpenAIChatCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, err -> writeJSON(resp, err));
    }

    /**
     * Same chat-completions error body, delivered as one SSE event on the stream already opened by
     * the caller.
     */
    private void writeOpenAIChatStreamCompletionErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIChatCompletionResponse errorResponse = new OpenAIChatCompletionResponse();
        errorResponse.error = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, err -> emitter.sendEventWithData(null, JSON.json(err), false));
    }

    /**
     * Responses-API error body, delivered as the whole JSON response.
     */
    private void writeOpenAIResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseResponse.OpenAIResponseError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, err -> writeJSON(resp, err));
    }

    /**
     * Responses-API error body, delivered as one SSE event on the caller's stream.
     */
    private void writeOpenAIStreamResponseErrorResponse(Exception e, String projectKey, HttpServletResponse resp, int errorCode, MiniSSEEmitter emitter, String requestURI) throws Exception {
        OpenAIResponseResponse errorResponse = new OpenAIResponseResponse();
        errorResponse.error = new OpenAIResponseResponse.OpenAIResponseError();
        errorResponse.error.message = ExceptionUtils.getMessageWithCauses(e);
        handleOpenAIError(e, projectKey, resp, errorCode, requestURI, errorResponse, err -> emitter.sendEventWithData(null, JSON.json(err), false));
    }

    private void logOpenAIAPIException(String requestURI, Exception e) {
        // Logs the full stack trace only when the inherited exceptionStackIsWorthPrintingInLogs
        // accepts the exception; otherwise logs one line with the combined message.
        if (exceptionStackIsWorthPrintingInLogs(e)) {
            logger.error("API call '" + requestURI + "' failed", e);
        } else {
            logger.error("API call '" + requestURI + "' failed: " + ExceptionUtils.getMessageWithCauses(e));
        }
    }

    /**
     * Body of the batch completion endpoint, also built by OpenAIAPIConverter for the non-streamed
     * OpenAI-style paths; a new instance starts with an empty query list and default settings,
     * while guardrails stays null unless set.
     */
    public static class CompletionsRequest {
        public String llmId;
        public List<LLMClient.SingleCompletionQuery> queries = new ArrayList<>();
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * Batch completion result; getCompletionsResponse fills responses with one entry per query, in
     * query order.
     */
    public static class CompletionsResponse {
        public List<LLMClient.SimpleCompletionResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Body of the embeddings endpoint; queries may mix text and images, which decides the usage
     * type reported.
     */
    public static class EmbeddingsRequest {
        public String llmId;
        public List<LLMClient.EmbeddingQuery> queries = new ArrayList<>();
        public LLMClient.EmbeddingSettings settings = new LLMClient.EmbeddingSettings();
        public GuardrailsPipelineSettings guardrails;
    }

    /**
     * Embeddings result; responses stays in query order, as returned by the mesh client.
     */
    static class EmbeddingsResponse {
        public List<LLMClient.SimpleEmbeddingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Rerankings result, one entry per query, as returned by the mesh client.
     */
    static class RerankingsResponse {
        public List<LLMClient.SingleRerankingResponseOrError> responses = new ArrayList<>();
    }

    /**
     * Single-query request used by every streaming path; the OpenAI-style streamers build one
     * through OpenAIAPIConverter, and a new instance starts with default settings.
     */
    public static class FullCompletionRequest {
        public String llmId;
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public GuardrailsPipelineSettings guardrails;
    }

}
