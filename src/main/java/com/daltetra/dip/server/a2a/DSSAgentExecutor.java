/*
 * Runs a project agent as an A2A task: execute takes the caller's auth context, marks the task
 * submitted and then working, and streams one completion for the user's text through the LLM mesh.
 * A streaming emitter turns each text chunk into an append on a single raw-text artifact, and each
 * agent artifact into its own artifact event. The footer callback completes the task. Conversation
 * history lives in a static cache shared by all instances and keyed by context id plus username,
 * so later messages in the same context replay earlier turns. Any failure is logged and raised as
 * a JSON-RPC error.
 */
package com.daltetra.dip.server.a2a;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMAuditHelper;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClientFactory;
import com.daltetra.dip.llm.online.LLMMeshStreamClient;
import com.daltetra.dip.llm.utils.IStreamingChunkEmitter;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageReportingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.AgentExecutor;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.RequestContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.auth.User;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.EventQueue;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.TaskUpdater;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Artifact;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.DataPart;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONRPCError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Message;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.Part;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskArtifactUpdateEvent;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TextPart;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;

@SuppressWarnings("all")
public class DSSAgentExecutor implements AgentExecutor {

    /**
     * Filled by the autowire call in the constructor; used after streaming to report compute usage
     * when the stream client returns any.
     */
    @Autowired
    private ComputeResourceUsageReportingService cruReportingService;
    /**
     * Filled the same way; receives the completion audit emitted after each stream.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Per-conversation state held in the cache: messages grows with each user turn, any memory
     * fragments and the assistant's full reply. The context object is deep-copied into every
     * query, so a query works on its own copy.
     */
    private static class DSSAgentContextState {
        public JsonObject data = new JsonObject();
        public List<LLMClient.ChatMessage> messages = new ArrayList<>();
        public JsonObject context = new JsonObject();
    }

    // The cache is keyed per context id and per user
    public record ContextCacheKey(String contextId, String userName) {
    }

    /**
     * Read once when the class loads, with a default of 12 hours; a context unused for that long
     * drops out of the cache, and the next message in it starts a fresh conversation.
     */
    static long contextsCacheExpirationInHours = DKUApp.getParams().getLongParam("dku.a2a.contextsCacheExpirationInHours", 12);
    /**
     * Static, so every executor instance shares it; once more than 1000 entries are held Guava
     * evicts some, so a conversation can lose its history before it expires.
     */
    private static final Cache<ContextCacheKey, DSSAgentContextState> contextsCache =
        CacheBuilder.newBuilder()
        .maximumSize(1000)
        .expireAfterAccess(contextsCacheExpirationInHours, TimeUnit.HOURS)
        .build();

    public final String projectKey;
    public String agentId;

    /**
     * Instances are made with new rather than by Spring, so the autowire call is what fills the
     * injected fields; it must run before execute uses them.
     */
    public DSSAgentExecutor(String projectKey, String agentId) {
        this.projectKey = projectKey;
        this.agentId = agentId;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void execute(RequestContext context, EventQueue queue) throws JSONRPCError {
        logger.info("Starting execution of DSSAgentExecutor for context " + context.getContextId());
        try {
            // Instantiate an LLMClient from agentId
            User user = context.getCallContext().getUser();
            // Asserts are normally disabled, so a user of another type fails the cast below with a
            // ClassCastException instead, which the general handler turns into a JSON-RPC error.
            assert user instanceof DSSA2AUser;
            AuthCtx authCtx = ((DSSA2AUser)user).getAuthCtx();

            // The task moves to submitted, then to working with a "Thinking ..." message; only the
            // footer callback completes it.
            TaskUpdater updater = new TaskUpdater(context, queue);
            updater.submit();

            // Emit the first stuff
            List<Part<?>> parts = List.of(
                new TextPart("Thinking ...")
            );
            updater.startWork(updater.newAgentMessage(parts, Collections.emptyMap()));

            // The agent is addressed as an LLM id: agentId "abc" gives "agent:abc", decoded into
            // the ref used for the client, the guardrails and the audit.
            String llmId = "agent:" + this.agentId;
            LLMStructuredRef llmRef = LLMStructuredRef.decodeId(llmId);
            try(LLMClient llmClient = LLMClientFactory.get(authCtx, projectKey, llmRef))
            {
                llmClient.throwIfBadImageAuditFolder();
                GuardrailsPipelineSettings connectionGuardrailsPipelineSettings = GuardrailsPipelineUtils.getConnectionAndLLMLevelSettings(authCtx, projectKey, llmRef);
                EnrichedLLMStructuredRef enrichedLLMRef = llmClient.getEnrichedRef();

                // Get the conversation of this context
                logger.info("Creating or loading conversation for context " + context.getContextId() + " for user " + user.getUsername());
                // The username is part of the key, so two users sending the same context id get
                // separate histories; a miss (new, expired or evicted context) starts from an
                // empty state.
                var _contextState = contextsCache.getIfPresent(new ContextCacheKey(context.getContextId(), user.getUsername()));

                logger.info("Starting stream from conversation: " + JSON.log(_contextState));
                if (_contextState == null) _contextState = new DSSAgentContextState();
                // Copied to an effectively final variable because the anonymous emitter captures
                // it. The object may be the one the cache already holds, so additions to its
                // messages show in that entry at once, not only after the footer's put.
                var contextState = _contextState;

                LLMClient.SingleCompletionQuery scq = new LLMClient.SingleCompletionQuery();
                // The query gets the earlier turns plus the new user message; the same message is
                // also added to the stored history, which then runs user turn, fragments,
                // assistant reply.
                scq.messages.addAll(contextState.messages);
                scq.context = JSON.deepCopy(contextState.context);
                String input = context.getUserInput("text");
                var inputChatMessage = new LLMClient.ChatMessage("user", input);
                contextState.messages.add(inputChatMessage);
                scq.messages.add(inputChatMessage);

                // Every text chunk uses this one artifact id, so the client can join the chunks
                // into a single streamed answer.
                final String RAW_TEXT_ARTIFACT_ID = "raw_answer_text";
                // Gathers the full answer text, which the footer stores as one assistant message.
                StringBuilder receivedTextBuffer = new StringBuilder();
                // A mutable holder because the anonymous class cannot reassign a captured local;
                // it turns true after the first text event.
                MutableBoolean firstTextChunkSent = new MutableBoolean(false);

                IStreamingChunkEmitter emitter = new IStreamingChunkEmitter() {
                    @Override
                    public void initSuccess() {}
                    @Override
                    public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                        logger.trace("emitCompletionChunk " + JSON.log(chunk));

                        // Stream the text chunk back
                        if (!StringUtils.isEmpty(chunk.text)) {
                            receivedTextBuffer.append(chunk.text);

                            List<Part<?>> _parts = List.of(new TextPart(chunk.text));
                            Artifact a2aArtifact = new Artifact.Builder()
                                .artifactId(RAW_TEXT_ARTIFACT_ID)
                                .name("messageStream")
                                .parts(_parts)
                                .build();

                            TaskArtifactUpdateEvent event = new TaskArtifactUpdateEvent.Builder()
                                .taskId(updater.getTaskId())
                                .contextId(updater.getContextId())
                                .artifact(a2aArtifact)
                                .append(firstTextChunkSent.booleanValue())
                                .build();
                            firstTextChunkSent.setValue(true);
                            queue.enqueueEvent(event);
                        }

                        // Store the memory fragment
                        if (chunk.memoryFragment != null) {
                            LLMClient.ChatMessage cm = new LLMClient.ChatMessage();
                            cm.role = "memoryFragment";
                            cm.memoryFragment = chunk.memoryFragment;
                            contextState.messages.add(cm);
                        }

                        // Emit the artifacts
                        if (chunk.artifacts != null) {
                            // Each agent artifact becomes its own A2A artifact with a fresh random
                            // id and lastChunk set, so it arrives whole in one event.
                            for (var artifact : chunk.artifacts) {

                                var a2AParts = new ArrayList<Part<?>>();
                                for (var part : artifact.parts) {
                                    switch (part.type) {
                                        case "TEXT":
                                            a2AParts.add(new TextPart(part.text));
                                            break;

                                        // Records are serialized to a JSON string under the key
                                        // "data" in a DataPart.
                                        case "RECORDS":
                                            Map<String, Object> recordsMap = new HashMap<>();
                                            recordsMap.put("data", JSON.json(part.records));
                                            a2AParts.add(new DataPart(recordsMap));
                                            break;

                                        // Other part types are still delivered, as text holding
                                        // their JSON form.
                                        default:
                                            a2AParts.add(new TextPart("Untranslated artifact: " + JSON.json(part)));
                                    }
                                }

                                Artifact a2aArtifact = new Artifact.Builder()
                                    .artifactId(UUID.randomUUID().toString())
                                    .name(!StringUtils.isEmpty(artifact.name) ? artifact.name : artifact.type)
                                    .description(artifact.description)
                                    .parts(a2AParts)
                                    .build();

                                TaskArtifactUpdateEvent event = new TaskArtifactUpdateEvent.Builder()
                                    .taskId(updater.getTaskId())
                                    .contextId(updater.getContextId())
                                    .artifact(a2aArtifact)
                                    .lastChunk(true)
                                    .build();
                                queue.enqueueEvent(event);
                            }
                        }

                    }

                    // Ends the exchange: completes the task with a "DONE" agent message, adds the
                    // buffered text as the assistant turn and writes the state back under the same
                    // key, which also creates the entry for a new context.
                    @Override
                    public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                        TextPart done = new TextPart("DONE");
                        List<Part<?>> artifactParts = List.of(done);
                        Message agentMessage = updater.newAgentMessage(artifactParts, Collections.emptyMap());
                        updater.complete(agentMessage);

                        // Store the streamed message
                        var assistantMessage = new LLMClient.ChatMessage();
                        assistantMessage.role = "assistant";
                        assistantMessage.setTextOnly(receivedTextBuffer.toString());
                        contextState.messages.add(assistantMessage);

                        // Store the context in the global cache, for future use
                        logger.info("Storing context state: " + JSON.log(contextState));
                        contextsCache.put(new ContextCacheKey(context.getContextId(), user.getUsername()), contextState);
                    }

                    // Info text is appended to the raw-text artifact but not buffered, so it never
                    // enters the stored history; here append is always true, whatever the state of
                    // the first-chunk flag.
                    @Override
                    public void emitEmulateStreamingInfoChunk(String message) throws Exception {
                        // Stream the text chunk back
                        List<Part<?>> _parts = List.of(new TextPart(message));
                        Artifact a2aArtifact = new Artifact.Builder()
                            .artifactId(RAW_TEXT_ARTIFACT_ID)
                            .name("messageStream")
                            .parts(_parts)
                            .build();

                        TaskArtifactUpdateEvent event = new TaskArtifactUpdateEvent.Builder()
                            .taskId(updater.getTaskId())
                            .contextId(updater.getContextId())
                            .artifact(a2aArtifact)
                            .append(true)
                            .build();
                        queue.enqueueEvent(event);
                    }

                    // The interrupt callback is ignored and isInterrupted returns false, so this
                    // emitter never asks the stream to stop.
                    @Override
                    public void setInterruptCallback(AutoCloseable closeable) {}
                    public boolean isInterrupted() {
                        return false;
                    }
                };

                // streamComplete drives the emitter callbacks above and returns when the stream
                // ends; try-with-resources closes the stream client before the LLM client.
                try(var streamClient = new LLMMeshStreamClient(llmClient, authCtx, projectKey, enrichedLLMRef, connectionGuardrailsPipelineSettings, emitter)) {
                    var scre = streamClient.streamComplete(scq, new LLMClient.CompletionSettings());

                    ComputeResourceUsage cru = streamClient.getTotalCRU();
                    if (cru != null) {
                        cruReportingService.reportComplete(cru);
                    }

                    // The audit runs before the error check, so failed completions are audited
                    // too.
                    LLMAuditHelper.emitLLMCompletionAuditFromBackendIfNeeded(auditTrailService, enrichedLLMRef, llmClient.getConnection(), scq, scre);

                    // Refusals keep their own exception type; both kinds are wrapped by the
                    // general handler below.
                    if (!scre.ok) {
                        if (scre.errorType == LLMClient.LLMErrorType.REFUSAL) {
                            throw new LLMClient.RefusalException(scre.errorMessage);
                        } else {
                            throw new Exception(scre.errorMessage);
                        }
                    }
                }
            }
        } catch (JSONRPCError e) {
            logger.error("Agent execution failed", e);
            throw e;
        } catch (Exception e) {
            logger.error("Agent execution failed", e);
            throw new JSONRPCError(-32000, "Agent execution failed: " + e.getMessage(), null);
        }
    }

    /**
     * Cancels the task through a fresh updater on the same context and queue; it holds no
     * reference to a stream started by execute.
     */
    @Override
    public void cancel(RequestContext context, EventQueue queue) throws JSONRPCError {
        TaskUpdater updater = new TaskUpdater(context, queue);
        updater.cancel();
    }

    /**
     * Declared last but static, so it is set up with the class and is usable from the constructor
     * and every method.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.server.a2a.DSSAgentExecutor");
}
