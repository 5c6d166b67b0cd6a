/*
 * Exposes saved-model agents as A2A agents over HTTP, offering a REST transport under "/v1/..."
 * and a single JSON-RPC endpoint at the base path. Each handler first authenticates the caller and
 * checks READ_CONF on the project. It then builds a ServerCallContext from the request headers and
 * requested extensions, and passes the call to a per-agent runtime that is looked up or lazily
 * created. A runtime bundles an agent executor, in-memory task, queue and push-config stores, and
 * REST and JSON-RPC handlers that share one DefaultRequestHandler, so task state for a given
 * project and agent is shared across both transports. Streaming calls are written as server-sent
 * events while the servlet thread blocks until the publisher completes, fails, or a write fails.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.a2a.DSSA2AUser;
import com.daltetra.dip.server.a2a.DSSAgentExecutor;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadeliba2a.com.fasterxml.jackson.databind.JsonNode;
import com.daltetra.dss.shadeliba2a.io.a2a.server.ServerCallContext;
import com.daltetra.dss.shadeliba2a.io.a2a.server.agentexecution.AgentExecutor;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.InMemoryQueueManager;
import com.daltetra.dss.shadeliba2a.io.a2a.server.events.QueueManager;
import com.daltetra.dss.shadeliba2a.io.a2a.server.extensions.A2AExtensions;
import com.daltetra.dss.shadeliba2a.io.a2a.server.requesthandlers.DefaultRequestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.BasePushNotificationSender;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.InMemoryPushNotificationConfigStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.InMemoryTaskStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.PushNotificationConfigStore;
import com.daltetra.dss.shadeliba2a.io.a2a.server.tasks.PushNotificationSender;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentCapabilities;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentCard;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentInterface;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentProvider;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.AgentSkill;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.CancelTaskRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.DeleteTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.GetAuthenticatedExtendedCardRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.GetTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.GetTaskRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.InvalidRequestError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONRPCError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONRPCErrorResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.JSONRPCResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.ListTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.MethodNotFoundError;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.NonStreamingJSONRPCRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.SendMessageRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.SendMessageResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.SendStreamingMessageRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.SendStreamingMessageResponse;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.SetTaskPushNotificationConfigRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.StreamingJSONRPCRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TaskResubscriptionRequest;
import com.daltetra.dss.shadeliba2a.io.a2a.spec.TransportProtocol;
import com.daltetra.dss.shadeliba2a.io.a2a.transport.jsonrpc.handler.JSONRPCHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.transport.rest.handler.RestHandler;
import com.daltetra.dss.shadeliba2a.io.a2a.util.Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Flow;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring controller whose handlers write directly to the HttpServletResponse and return void, so
 * status, content type and body are all set by the helper methods below.
 */
@Controller
public class PublicAPIA2AController extends PublicAPIControllerBase {
    
    /**
     * Used by the inner runtime class to load the saved model that the agent card is built from.
     */
    @Autowired
    private SavedModelsDAO savedModelsDAO;
    
    /**
     * Resolves the caller from the request's ticket or API key in authAndCheckPerm.
     */
    @Autowired
    private MetaAuthService authService;
    
    @Autowired
    private PermissionsService permissionsService;
    
    /**
     * Opens the read transaction that wraps authentication and the privilege check.
     */
    @Autowired
    private TransactionService transactionService;
    
    /**
     * Resolves the caller and requires project-level READ_CONF, inside a read transaction that
     * closes whether the check passes or throws; a denial surfaces as DKUSecurityException before
     * any agent runtime is touched. The check involves only projectKey, not the agent id.
     */
    private AuthCtx authAndCheckPerm(HttpServletRequest req, String projectKey) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            return authCtx;
        }
    }
    
    /**
     * Path template shared by all routes: REST routes append "/v1/..." to it, and the JSON-RPC
     * endpoint is mapped to it unchanged.
     */
    private static final String BASE_PATH = "/publicapi/projects/{projectKey}/agents/{agentId}/a2a";
    /**
     * The two message names also form the last path segment of their POST routes; every constant
     * is stored as the "method" entry of the call context state.
     */
    private static final String METHOD_MESSAGE_SEND = "message:send";
    private static final String METHOD_MESSAGE_STREAM = "message:stream";
    private static final String METHOD_TASK_GET = "tasks:get";
    private static final String METHOD_TASK_CANCEL = "tasks:cancel";
    private static final String METHOD_TASK_SUBSCRIBE = "tasks:subscribe";
    /**
     * All four push-notification routes (set, get, list, delete) record this same name, so the
     * call context does not tell them apart.
     */
    private static final String METHOD_TASK_PUSH_CONFIG = "tasks:pushNotificationConfigs";

    // ============================================================
    // REST API
    // ============================================================

    @GetMapping({"/publicapi/projects/{projectKey}/agents/{agentId}/a2a/.well-known/agent-card.json",
            "/publicapi/projects/{projectKey}/agents/{agentId}/a2a/.well-known/agent.json"})
    public void getAgentCard(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String agentId) throws IOException, DKUSecurityException {
        // Only authentication matters here, so the returned context is ignored; the card itself
        // was fixed when the runtime was first created.
        authAndCheckPerm(req, projectKey);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getAgentCard());
    }

    /**
     * The body is taken as a raw string and parsed by RestHandler, not by Spring.
     */
    @PostMapping(value = BASE_PATH + "/v1/" + METHOD_MESSAGE_SEND, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendMessage(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_MESSAGE_SEND);
        // The runtime is fetched after the permission check, so an unauthorized caller never
        // triggers runtime creation or a saved-model lookup.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.sendMessage(body, context));
    }

    @PostMapping(value = BASE_PATH + "/v1/" + METHOD_MESSAGE_STREAM, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void sendStreamingMessage(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_MESSAGE_STREAM);
        // The handler may return either a streaming response or a plain one, for example when the
        // request is rejected before streaming starts.
        RestHandler.HTTPRestResponse response = this.getRuntimeForAgent(projectKey, agentId).restHandler.sendStreamingMessage(body, context);
        // A false result means no publisher was present and nothing has been written yet, so the
        // plain response is sent the normal way.
        if (!streamRestResponse(resp, response)) {
            sendRestResponse(resp, response);
        }
    }

    @GetMapping(BASE_PATH + "/v1/tasks/{taskId}")
    public void getTask(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable("taskId") String taskId,
            @RequestParam(value = "historyLength", required = false) Integer historyLength) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_GET);
        // A missing historyLength becomes 0; for example, GET .../v1/tasks/t1 with no query string
        // calls getTask("t1", 0, context).
        int historyLengthValue = historyLength != null ? historyLength : 0;
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getTask(taskId, historyLengthValue, context));
    }

    /**
     * The ":cancel" suffix is part of the literal path after the taskId variable.
     */
    @PostMapping(BASE_PATH + "/v1/tasks/{taskId}:cancel")
    public void cancelTask(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_CANCEL);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.cancelTask(taskId, context));
    }

    @PostMapping(BASE_PATH + "/v1/tasks/{taskId}:subscribe")
    public void resubscribeTask(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_SUBSCRIBE);
        // Same pattern as sendStreamingMessage: a streaming response is piped as events, and
        // anything else falls back to sendRestResponse.
        RestHandler.HTTPRestResponse response = getRuntimeForAgent(projectKey, agentId).restHandler.resubscribeTask(taskId, context);
        if (!streamRestResponse(resp, response)) {
            sendRestResponse(resp, response);
        }
    }

    @PostMapping(value = BASE_PATH + "/v1/tasks/{taskId}/pushNotificationConfigs", consumes = MediaType.APPLICATION_JSON_VALUE)
    public void setPushNotificationConfig(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId,
            @RequestBody String body) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_PUSH_CONFIG);
        // The raw body carries the push configuration and is parsed by RestHandler together with
        // the taskId.
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.setTaskPushNotificationConfiguration(taskId, body, context));
    }

    @GetMapping(BASE_PATH + "/v1/tasks/{taskId}/pushNotificationConfigs/{configId}")
    public void getPushNotificationConfig(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId,
            @PathVariable("configId") String configId) throws IOException, DKUSecurityException {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_PUSH_CONFIG);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.getTaskPushNotificationConfiguration(taskId, configId, context));
    }

    @GetMapping(BASE_PATH + "/v1/tasks/{taskId}/pushNotificationConfigs")
    public void listPushNotificationConfigs(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_PUSH_CONFIG);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.listTaskPushNotificationConfigurations(taskId, context));
    }

    @DeleteMapping(BASE_PATH + "/v1/tasks/{taskId}/pushNotificationConfigs/{configId}")
    public void deletePushNotificationConfig(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @PathVariable String taskId,
            @PathVariable String configId) throws Exception {
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        ServerCallContext context = createCallContext(req, authCtx, METHOD_TASK_PUSH_CONFIG);
        sendRestResponse(resp, getRuntimeForAgent(projectKey, agentId).restHandler.deleteTaskPushNotificationConfiguration(taskId, configId, context));
    }

    /**
     * A null handler result becomes 204 with no body. Otherwise the handler's status, content type
     * and body are copied as is. The base-class headers are set first, because headers cannot
     * change once the body starts being written.
     */
    private void sendRestResponse(HttpServletResponse resp, RestHandler.HTTPRestResponse response) throws IOException {
        setHeader(resp);
        if (response == null) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            resp.setStatus(response.getStatusCode());
            resp.setContentType(response.getContentType());
            resp.getWriter().write(response.getBody());
        }
    }

    /**
     * Returns true only when the response carries a publisher. In that case it writes every item
     * as an SSE event and blocks the calling thread until the stream ends, so the servlet response
     * stays open for the whole stream.
     */
    private boolean streamRestResponse(HttpServletResponse resp, RestHandler.HTTPRestResponse response) throws IOException {
        if (response instanceof RestHandler.HTTPRestStreamingResponse streamingResponse) {
            setHeader(resp);
            resp.setStatus(response.getStatusCode());
            resp.setContentType(response.getContentType());
            // The lock object and flag form a guarded wait: the flag covers completion that
            // happens before the waiting thread reaches wait(), and it also covers spurious
            // wakeups.
            final Object completedLatch = new Object();
            final MutableBoolean completed = new MutableBoolean();
            Flow.Publisher<String> publisher = streamingResponse.getPublisher();
            publisher.subscribe(new Flow.Subscriber<String>() {
                private Flow.Subscription subscription;

                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    this.subscription = subscription;
                    // Requests one item at a time, and the next is asked for only after the
                    // previous one is written and flushed, so a slow client throttles the
                    // publisher.
                    this.subscription.request(1);
                }

                @Override
                public void onNext(String item) {
                    try {
                        // SSE framing: an item {"x":1} is sent as the bytes of "data: {\"x\":1}"
                        // followed by a blank line.
                        String payload = "data: " + item + "\n\n";
                        // Uses the output stream, which the servlet API does not allow on a
                        // response whose writer was already used; this branch therefore must not
                        // also go through sendRestResponse, and it returns true to prevent that.
                        resp.getOutputStream().write(payload.getBytes("UTF-8"));
                        resp.getOutputStream().flush();
                    } catch (IOException e) {
                        logger.warn("A2A streaming response failed to write", e);
                        if (subscription != null) {
                            subscription.cancel();
                        }
                        synchronized (completedLatch) {
                            completed.setTrue();
                            completedLatch.notifyAll();
                        }
                        // Returning here skips the request(1) below, so no further items are
                        // pulled after a failed write.
                        return;
                    }
                    if (subscription != null) {
                        subscription.request(1);
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // Status and content type are already committed, so a publisher error is only
                    // logged; the client sees the stream end.
                    logger.warn("A2A streaming response failed", throwable);
                    synchronized (completedLatch) {
                        completed.setTrue();
                        completedLatch.notifyAll();
                    }
                }

                @Override
                public void onComplete() {
                    synchronized (completedLatch) {
                        completed.setTrue();
                        completedLatch.notifyAll();
                    }
                }
            });

            try {
                synchronized (completedLatch) {
                    while (!completed.isTrue()) {
                        // wait() releases the monitor, so subscriber callbacks on other threads
                        // can enter the synchronized blocks and set the flag.
                        completedLatch.wait();
                    }
                }
            } catch (InterruptedException e) {
                logger.warn("Interrupted while waiting for streaming completion", e);
                // Restores the interrupt flag and stops waiting; the method still reports the
                // response as handled.
                Thread.currentThread().interrupt();
            }
            logger.info("Completed streaming REST response");
            return true;
        }
        return false;
    }

    // ============================================================
    // JSON-RPC API
    // ============================================================

    @PostMapping(value = BASE_PATH, consumes = MediaType.APPLICATION_JSON_VALUE)
    public void jsonRpc(
            HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String agentId,
            @RequestBody String body) throws IOException, DKUSecurityException {
        // Permission is checked before the body is parsed, so unauthorized callers get a security
        // error instead of a JSON-RPC error.
        AuthCtx authCtx = authAndCheckPerm(req, projectKey);
        JsonNode node = Utils.OBJECT_MAPPER.readTree(body);
        if (node == null) {
            // A body that parses to null is rejected with an IOException rather than a JSON-RPC
            // error response.
            throw new IOException("Invalid JSON-RPC payload: " + body);
        }

        String rpcMethod = node.get("method") != null ? node.get("method").asText() : null;
        // asText turns a numeric id into text, so id 7 is echoed back as "7" in the error and card
        // responses built from rpcId.
        String rpcId = node.get("id") != null ? node.get("id").asText() : null;
        logger.info("Received JSON-RPC request: method=" + rpcMethod + ", id=" + rpcId);
        // A request without both fields gets an InvalidRequestError, echoing whatever id was
        // found, possibly null.
        if (rpcId == null || rpcMethod == null) {
            logger.warn("Invalid JSON-RPC request: missing method or id");
            sendJsonRpcError(resp, rpcId, new InvalidRequestError("Missing method or id"));
            return;
        }

        // Only these two methods answer with a stream; this choice selects the deserialization
        // target, and each dispatch branch below casts to the matching concrete subtype.
        boolean streaming = "message/stream".equals(rpcMethod) || "tasks/resubscribe".equals(rpcMethod);
        StreamingJSONRPCRequest<?> sRequest = null;
        NonStreamingJSONRPCRequest<?> nsRequest = null;
        // "agent/card" is answered straight from the runtime's card, so no typed request object is
        // built for it.
        if (!"agent/card".equals(rpcMethod)) {
            if (streaming) {
                sRequest = Utils.OBJECT_MAPPER.treeToValue(node, StreamingJSONRPCRequest.class);
            } else {
                nsRequest = Utils.OBJECT_MAPPER.treeToValue(node, NonStreamingJSONRPCRequest.class);
            }
        }
        // Records the slash-style JSON-RPC name such as "message/send", unlike the REST handlers,
        // which record the colon-style constants.
        ServerCallContext context = createCallContext(req, authCtx, rpcMethod);
        try {
            // Dispatch is by exact method string; each branch casts the request object
            // deserialized above to the type its handler expects.
            if ("message/send".equals(rpcMethod)) {
                SendMessageResponse response = getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onMessageSend((SendMessageRequest) nsRequest, context);
                sendJsonRpcResponse(resp, response);
            } else if ("message/stream".equals(rpcMethod)) {
                Flow.Publisher<SendStreamingMessageResponse> publisher =
                        getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onMessageSendStream((SendStreamingMessageRequest) sRequest, context);
                streamJsonRpcResponses(resp, publisher);
            } else if ("tasks/cancel".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onCancelTask((CancelTaskRequest) nsRequest, context));
            } else if ("tasks/get".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onGetTask((GetTaskRequest) nsRequest, context));
            } else if ("tasks/resubscribe".equals(rpcMethod)) {
                Flow.Publisher<SendStreamingMessageResponse> publisher =
                        getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onResubscribeToTask((TaskResubscriptionRequest) sRequest, context);
                streamJsonRpcResponses(resp, publisher);
            } else if ("tasks/pushNotificationConfig/set".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.setPushNotificationConfig((SetTaskPushNotificationConfigRequest) nsRequest, context));
            } else if ("tasks/pushNotificationConfig/get".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.getPushNotificationConfig((GetTaskPushNotificationConfigRequest) nsRequest, context));
            } else if ("tasks/pushNotificationConfig/list".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.listPushNotificationConfig((ListTaskPushNotificationConfigRequest) nsRequest, context));
            } else if ("tasks/pushNotificationConfig/delete".equals(rpcMethod)) {
                sendJsonRpcResponse(resp, getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.deletePushNotificationConfig((DeleteTaskPushNotificationConfigRequest) nsRequest, context));
            } else if ("agent/getAuthenticatedExtendedCard".equals(rpcMethod)) {
                sendJsonRpcResponse(resp,
                        getRuntimeForAgent(projectKey, agentId).jsonRpcHandler.onGetAuthenticatedExtendedCardRequest((GetAuthenticatedExtendedCardRequest) nsRequest, context));
            } else if ("agent/card".equals(rpcMethod)) {
                // The card response envelope is assembled by hand as
                // {"jsonrpc":"2.0","id":rpcId,"result":card}, using the text form of the id.
                AgentCard ac = getRuntimeForAgent(projectKey, agentId).agentCard;
                JsonNode cardResponse = Utils.OBJECT_MAPPER.createObjectNode()
                        .put("jsonrpc", "2.0")
                        .put("id", rpcId)
                        .set("result", Utils.OBJECT_MAPPER.valueToTree(ac));
                resp.setContentType("application/json");
                resp.getWriter().write(Utils.toJsonString(cardResponse));
            } else {
                logger.warn("Unknown JSON-RPC method: " + rpcMethod);
                // Any method string not matched above, including REST-style names like
                // "message:send", gets a MethodNotFoundError.
                sendJsonRpcError(resp, rpcId, new MethodNotFoundError());
            }
        } catch (JSONRPCError e) {
            logger.error("JSON-RPC error processing request", e);
            sendJsonRpcError(resp, rpcId, e);
        } catch (Exception e) {
            logger.error("Internal error processing JSON-RPC request", e);
            // Fully qualified because the simple name InternalError would resolve to
            // java.lang.InternalError.
            sendJsonRpcError(resp, rpcId, new com.daltetra.dss.shadeliba2a.io.a2a.spec.InternalError(e.getMessage()));
        }
    }

    /**
     * Always answers HTTP 200; JSON-RPC errors are carried in the body as error responses, not as
     * HTTP status codes. The full serialized response is also logged at info level.
     */
    private void sendJsonRpcResponse(HttpServletResponse resp, JSONRPCResponse<?> response) throws IOException {
        logger.info("Sending JSON-RPC response: " + Utils.toJsonString(response));
        setHeader(resp);
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType(MediaType.APPLICATION_JSON_VALUE);
        resp.getWriter().write(Utils.toJsonString(response));
    }

    /**
     * Wraps the error with the request id into a standard JSON-RPC error response so it goes
     * through the same 200 path.
     */
    private void sendJsonRpcError(HttpServletResponse resp, Object id, JSONRPCError error) throws IOException {
        sendJsonRpcResponse(resp, new JSONRPCErrorResponse(id, error));
    }

    /**
     * Same one-item-at-a-time SSE loop as streamRestResponse, except that each item is serialized
     * to JSON here and the status is not set explicitly, so the servlet default applies.
     */
    private void streamJsonRpcResponses(HttpServletResponse resp, Flow.Publisher<SendStreamingMessageResponse> publisher) throws IOException {
        setHeader(resp);
        resp.setContentType("text/event-stream");
        final Object completedLatch = new Object();
        final MutableBoolean completed = new MutableBoolean();
        publisher.subscribe(new Flow.Subscriber<SendStreamingMessageResponse>() {
            private Flow.Subscription subscription;

            @Override
            public void onSubscribe(Flow.Subscription subscription) {
                this.subscription = subscription;
                this.subscription.request(1);
            }

            @Override
            public void onNext(SendStreamingMessageResponse item) {
                try {
                    // Each event carries one full JSON-RPC response serialized on a single line
                    // after "data: ", followed by a blank line.
                    String payload = "data: " + Utils.toJsonString(item) + "\n\n";
                    resp.getOutputStream().write(payload.getBytes("UTF-8"));
                    resp.getOutputStream().flush();
                } catch (IOException e) {
                    // A failed write cancels the subscription and releases the waiting thread,
                    // which then returns normally.
                    logger.warn("A2A JSON-RPC streaming response failed to write", e);
                    if (subscription != null) {
                        subscription.cancel();
                    }
                    synchronized (completedLatch) {
                        completed.setTrue();
                        completedLatch.notifyAll();
                    }
                    return;
                }
                if (subscription != null) {
                    subscription.request(1);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                logger.warn("A2A JSON-RPC streaming response failed", throwable);
                synchronized (completedLatch) {
                    completed.setTrue();
                    completedLatch.notifyAll();
                }
            }

            @Override
            public void onComplete() {
                synchronized (completedLatch) {
                    completed.setTrue();
                    completedLatch.notifyAll();
                }
            }
        });

        // Blocks the servlet thread until onComplete, onError or a write failure sets the flag.
        try {
            synchronized (completedLatch) {
                while (!completed.isTrue()) {
                    completedLatch.wait();
                }
            }
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for streaming completion", e);
            Thread.currentThread().interrupt();
        }
        logger.info("Completed streaming JSON-RPC responses");
    }

    /**
     * Packs all request headers and the method name into the context's state map, and attaches the
     * caller's identity and the extensions the client asked for.
     */
    private ServerCallContext createCallContext(HttpServletRequest req, AuthCtx authCtx, String methodName) {
        Map<String, String> headers = new HashMap<>();
        for (String headerName : Collections.list(req.getHeaderNames())) {
            // getHeader returns only the first value of a repeated header, so later values are
            // dropped from the "headers" map.
            headers.put(headerName, req.getHeader(headerName));
        }
        Map<String, Object> state = new HashMap<>();
        state.put("headers", headers);
        state.put("method", methodName);
        // Every X-A2A-Extensions header value is passed to the parser, so extensions listed across
        // several header lines are all collected.
        List<String> extensionHeaders = Collections.list(req.getHeaders("X-A2A-Extensions"));
        Set<String> requestedExtensions = A2AExtensions.getRequestedExtensions(extensionHeaders);
        // The caller's AuthCtx travels to the agent executor through this user object.
        return new ServerCallContext(new DSSA2AUser(authCtx), state, requestedExtensions);
    }

    /**
     * Runtime cache keyed by project and agent, read and written only inside the synchronized
     * getRuntimeForAgent; entries are only ever added here.
     */
    private Map<String, A2ARuntime> runtimes = new HashMap<>();

    /**
     * Synchronized on the controller, so a slow first-time runtime creation for one agent makes
     * concurrent lookups for every agent wait.
     */
    private synchronized A2ARuntime getRuntimeForAgent(String projectKey, String agentId) {
        // Agent ids containing a dot are refused with IllegalArgumentException before any runtime
        // lookup.
        if (agentId.contains(".")) {
            throw new IllegalArgumentException("Shared agent cannot be used as a2a agent");
        }
        // Composite key; for example, project "P" and agent "a1" give "P___DKU___a1".
        String key = projectKey + "___DKU___" + agentId;
        if (runtimes.containsKey(key)) {
            return runtimes.get(key);
        }
        // If construction throws, nothing is put in the map, so the next request retries creation.
        A2ARuntime runtime = this.new A2ARuntime(projectKey, agentId);
        runtimes.put(key, runtime);
        return runtime;
    }

    /**
     * Inner (non-static) class, so it can reach the controller's savedModelsDAO and logger. One
     * instance holds all per-agent A2A state, and it is built once per cache key.
     */
    private final class A2ARuntime {
        /**
         * Thread pool shared by the request handler and both transport handlers of this runtime.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final RestHandler restHandler;
        private final JSONRPCHandler jsonRpcHandler;
        private final String projectKey, agentId;
        /**
         * Read by the JSON-RPC "agent/card" branch and passed to both handlers; it is assigned
         * once, in the constructor.
         */
        public AgentCard agentCard;

        private A2ARuntime(String projectKey, String agentId) {
            this.projectKey = projectKey;
            this.agentId = agentId;
            AgentExecutor executorImpl;
            // The executor is created inside a read transaction, and any failure is rethrown
            // unchecked, which aborts runtime creation.
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                executorImpl = new DSSAgentExecutor(projectKey, agentId);
            } catch (Exception e) {
                throw new RuntimeException("Failed to create DSSAgentExecutor", e);
            }
            // Tasks, queues and push configurations exist only in memory in this runtime; the task
            // store is shared with the queue manager so queued events and stored tasks stay
            // consistent.
            InMemoryTaskStore taskStore = new InMemoryTaskStore();
            QueueManager queueManager = new InMemoryQueueManager(taskStore);
            PushNotificationConfigStore notificationConfigStore = new InMemoryPushNotificationConfigStore();
            PushNotificationSender notificationSender = new BasePushNotificationSender(notificationConfigStore);
            // One request handler backs both transports, so a task started over JSON-RPC can be
            // read or cancelled over REST and the other way round.
            DefaultRequestHandler requestHandler = DefaultRequestHandler.create(executorImpl, taskStore, queueManager, notificationConfigStore, notificationSender, executor);
            try {
                // Overrides two private timeouts on the request handler through reflection,
                // reading them from application parameters with defaults of 150 and 300 seconds.
                int consumptionTimeoutSeconds = DKUApp.getParams().getIntParam("dku.a2a.blocking.consumption.timeout.seconds", 150);
                Field f = DefaultRequestHandler.class.getDeclaredField("consumptionCompletionTimeoutSeconds");
                f.setAccessible(true);
                f.setInt(requestHandler, consumptionTimeoutSeconds);
                int agentTimeoutSeconds = DKUApp.getParams().getIntParam("dku.a2a.blocking.agent.timeout.seconds", 300);
                f = DefaultRequestHandler.class.getDeclaredField("agentCompletionTimeoutSeconds");
                f.setAccessible(true);
                f.setInt(requestHandler, agentTimeoutSeconds);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.error("Failed to override A2A timeouts, using defaults", e);
            }

            try {
                // The card is built first because both handler constructors take it.
                agentCard = buildAgentCard();
                this.restHandler = new RestHandler(this.agentCard, requestHandler, executor);
                this.jsonRpcHandler = new JSONRPCHandler(this.agentCard, requestHandler, executor);
            } catch (IOException e) {
                throw new RuntimeException("Failed to build agent handlers", e);
            }
        }

        /**
         * Builds the card from the saved model, which getMandatory loads inside a read
         * transaction.
         */
        private AgentCard buildAgentCard() throws IOException {
            // Only streaming is advertised; push notifications and state-transition history are
            // reported as unsupported.
            AgentCapabilities capabilities = new AgentCapabilities(
                    true,  // streaming
                    false, // pushNotifications
                    false, // stateTransitionHistory
                    List.of());  // extensions

            AgentProvider provider = new AgentProvider("Example Vendor", "https://vendor.example");
            
            SavedModel sm;
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                sm = savedModelsDAO.getMandatory(projectKey, agentId);
            }
            // One skill per agent, with id "project.id" (for example "P.a1"); the description
            // falls back to the model name when it is null.
            AgentSkill skill = new AgentSkill(
                    sm.projectKey + "." + sm.id,
                    sm.name,
                    sm.description != null ? sm.description : sm.name,
                    List.of(),
                    List.of(),
                    List.of("text"),
                    List.of("text"),
                    List.of()
            );

            // Without a configured external studio URL, the base URL is assembled from protocol,
            // host and port, for example "http" + "://" + "localhost" + ":" + 11200.
            String dssBaseUrl = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl;
            if (dssBaseUrl == null) {
                dssBaseUrl = RemoteRunNetworkingUtils.getBaseProtocol() + "://" + RemoteRunNetworkingUtils.getBackendHost() + ":" + RemoteRunNetworkingUtils.getBasePort();
            }
            // Both advertised interfaces below use this one URL, built from the saved model's
            // project key and id.
            String agentUrl = dssBaseUrl + "/public/api/projects/"+sm.projectKey+"/agents/"+sm.id+"/a2a";

            // The card advertises HTTP+JSON and JSON-RPC at the same URL, with JSON-RPC preferred,
            // and no authenticated extended card.
            return new AgentCard(
                    "DSS Agent " + sm.name,
                    sm.description != null ? sm.description : sm.name,
                    agentUrl,
                    provider,
                    "0.1",
                    "",  // documentationUrl
                    capabilities,
                    List.of("text"),
                    List.of("text"),
                    List.of(skill),
                    false,  // supportsAuthenticatedExtendedCard
                    Collections.emptyMap(),  // securitySchemes
                    List.of(),  // security
                    "",  // iconUrl
                    List.of(
                            new AgentInterface(TransportProtocol.HTTP_JSON.asString(), agentUrl),
                            new AgentInterface(TransportProtocol.JSONRPC.asString(), agentUrl)
                    ),
                    TransportProtocol.JSONRPC.asString(),  // preferredTransport
                    "0.3.3.Final",  // protocolVersion
                    List.of()  // signatures
            );
        }
    }
}
