/*
 * Exposes a collection of HTTP endpoints under /api/debugging/ for inspecting and disturbing a
 * running backend. They dump internal state such as thread stacks, transactions, locks, sessions,
 * metrics, caches, tickets and kernel pools. Others force actions: clearing caches, killing
 * kernels, flooding logs, audit or websockets, faking scenario runs and futures, changing log
 * levels, or exiting the JVM. Before its main work, each endpoint checks access, usually through
 * metaAuthService.verifyDebugAccess_NT and in a few cases through an admin check on uiAuthService.
 * Several endpoints do that work inside a read transaction from transactionService. Shared state
 * lives in injected services, in the static SlowAndFailInterceptor switches, and in the SlowClass
 * adapter that a static initializer registers with the JSON helper.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.agents.tools.PythonAgentToolServerPool;
import com.daltetra.dip.agents.tools.vectorstore.VectorStoreQueryToolServerPool;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.docextraction.DocExtractionKernelPool;
import com.daltetra.dip.eda.compute.ComputeService;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.input.BindableExportInput;
import com.daltetra.dip.export.input.ExportDataset;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.custom.CustomPythonLLMKernelPool;
import com.daltetra.dip.llm.evaluation.TestCustomMetricKernelPool;
import com.daltetra.dip.llm.governance.custom.PythonGuardrailServerPool;
import com.daltetra.dip.llm.langchain.PythonLLMServerKernelPool;
import com.daltetra.dip.llm.local.HuggingFaceKernelPool;
import com.daltetra.dip.llm.online.LLMCostLimitingCountersRepository;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.retrieval.RAGKernelPool;
import com.daltetra.dip.maintainance.GenericUsageSummaryReportsService;
import com.daltetra.dip.mec.drift.DriftService;
import com.daltetra.dip.projects.TutorialsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.BackendAPITicketService;
import com.daltetra.dip.security.trust.FingerprintService;
import com.daltetra.dip.server.SlowAndFailInterceptor;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.connections.ConnectionsIndexingService;
import com.daltetra.dip.server.notifications.backend.DebugClearShakerTableCache;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexAllEvent;
import com.daltetra.dip.server.notifications.backend.DebugForceIndexProjectEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.digest.NotificationsDigestsService;
import com.daltetra.dip.server.notifications.offlinequeues.UserOfflineQueueService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.ScenarioReportsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TrackingService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.catalog.internal.InternalDataCatalogService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.DebugTransactionRegistry;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUDebugUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dss.shadelib.com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.StandardReflectionParameterNameDiscoverer;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DebugController extends DIPInternalControllerBase {
    /**
     * Shared by the static SlowClass adapter and every handler; generate-logs writes at debug
     * level, so its messages only appear when this "debugging" logger is enabled for debug.
     */
    private static DKULogger logger = DKULogger.getLogger("debugging");

    /**
     * Injected collaborators. The kernel and tool-server pools below are the ones the LLM-mesh
     * endpoints dump and kill. Some other services are looked up on demand through
     * SpringUtils.getBean instead.
     */
    @Autowired private MetaAuthService metaAuthService;
    @Autowired private UIAuthService uiAuthService;
    @Autowired private TransactionService transactionService;
    @Autowired private ScenariosService scenariosService;
    @Autowired private ScenarioReportsService scenarioReportsService;
    @Autowired private FutureService futureService;
    @Autowired private UsersService usersService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private PIIKernelPool piiKernelPool;
    @Autowired private HuggingFaceKernelPool hfKernelPool;
    @Autowired private RAGKernelPool ragKernelPool;
    @Autowired private TestCustomMetricKernelPool testCustomMetricKernelPool;
    @Autowired private DocExtractionKernelPool docExtractionKernelPool;
    @Autowired private VectorStoreQueryToolServerPool vectorStoreQueryToolServerPool;
    @Autowired private PythonAgentToolServerPool pythonAgentToolServerPool;
    @Autowired private PythonGuardrailServerPool pythonGuardrailServerPool;
    @Autowired private SQLNotebooksDAO sqlNotebooksDAO;
    @Autowired private UserOfflineQueueService userOfflineQueueService;
    @Autowired private NotificationsDigestsService notificationsDigestsService;
    @Autowired private PubSubService pubSubService;
    @Autowired private ScenariosTriggerService scenariosTriggerService;
    @Autowired private GenericUsageSummaryReportsService genericUsageSummaryReportsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ComputeService computeService;
    @Autowired private FingerprintService fingerprintService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private DriftService driftService;
    @Autowired private TutorialsService tutorialsService;
    @Autowired private PythonLLMServerKernelPool pythonLLMServerKernelPool;
    @Autowired private LLMCostLimitingCountersRepository countersRepository;
    @Autowired private CustomPythonLLMKernelPool customPythonLLMKernelPool;

    /**
     * Payload type used to test slow JSON handling; with the plain delegate adapter it serializes
     * as {"x":4}, the field only giving it a non-empty body.
     */
    public static class SlowClass {
        int x = 4;
    }

    // Makes JSON (de)serialization of SlowClass artificially slow
    static {
        // Registered once, when the class is loaded, so the slowdown applies wherever the JSON
        // helper's Gson instance handles SlowClass, not only in this controller.
        JSON.registerFactory(new TypeAdapterFactory() {
            @Override
            public <T> TypeAdapter<T> create(Gson gson, final TypeToken<T> type) {
                // Returning null tells Gson this factory does not handle the type, so other
                // factories are tried; only the exact SlowClass type matches, and a subclass would
                // not.
                if (type.getType() != SlowClass.class) {
                    return null;
                }
                // getDelegateAdapter skips this factory and returns the adapter Gson would
                // otherwise have chosen; asking gson.getAdapter instead would return this wrapper
                // again and recurse forever.
                final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
                return new TypeAdapter<T>() {
                    @Override
                    public void write(JsonWriter writer, T value) throws IOException {
                        logger.info("Will write SlowClass, starting to sleep");
                        try {
                            // Blocks the serializing thread for 2 seconds before delegating. An
                            // interrupt is rethrown as a RuntimeException, so the write fails
                            // instead of continuing.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        logger.info("Done writing SlowClass");
                        delegate.write(writer, value);
                    }

                    @Override
                    public T read(JsonReader reader) throws IOException {
                        logger.info("Will read SlowClass, starting to sleep");
                        try {
                            // Same 2-second block on the read side; a call that both reads and
                            // writes a SlowClass therefore takes at least 4 seconds.
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            throw new RuntimeException(e);
                        }
                        logger.info("Done reading SlowClass");
                        return delegate.read(reader);
                    }
                };
            }
        });
    }

    /**
     * Terminates the JVM with status 1 once debug access is confirmed; System.exit does not
     * return, so no response body is written and the client sees the connection drop.
     */
    @AuditedCall(value={"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/kill-backend")
    public void killBackend(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        System.err.println("********** Exiting on forced request");
        System.exit(1);
    }

    /**
     * Holds a transaction open for durationMs (20000 ms, 20 s, by default) so contention with
     * other requests can be observed; rw chooses a write transaction instead of a read one.
     */
    @AuditedCall(value = {"msgType", "slow-transaction-simulate"})
    @RequestMapping("/api/debugging/slow-transaction")
    public void slowTransaction(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam(defaultValue = "20000") int durationMs,
        @RequestParam(defaultValue = "false") boolean rw) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        if (rw) {
            // Try-with-resources closes the transaction even if the sleep is interrupted, so the
            // transaction is never left open by this endpoint.
            try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                Thread.sleep(durationMs);
            }
        } else {
            try (Transaction t = transactionService.beginRead()) {
                Thread.sleep(durationMs);
            }
        }
        // Status 200 is set only after the transaction has been closed, so a successful response
        // means the transaction was already released.
        resp.setStatus(200);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-backend-stacks")
    public void getBackendStacks (HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Writes the stack of every live thread as text directly into the response writer.
        metaAuthService.verifyDebugAccess_NT(req);
        DKUDebugUtils.printAllStacks(resp.getWriter());
    }

    /**
     * Restarts every registered webapp backend. It requires a logged-in admin rather than debug
     * access, and it uses the caller's auth context for the restart.
     */
    @AuditedCall(value={"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/restart-all-html-backends")
    public void restartHtmlBackends(HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        WebAppsService webAppsService = SpringUtils.getBean(WebAppsService.class);

        Collection<WebApp> webApps;
        // User lookup, admin check and the listing of backends all happen under one read
        // transaction; the restart on the last line runs after that transaction is closed.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getMandatoryUser(req);
            uiAuthService.failIfNotAdminNoXSRF(req);

            webApps = webAppsService.listRegisteredBackends();
        }
        webAppsService.restartBackends_NT(webApps, authCtx);
    }

    @AuditedCall(value={"msgType", "fake-slow-code"})
    @RequestMapping("/api/debugging/fake-slow-code")
    public void markSlowCodeInTxn(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin check and the slow-code marker both run while the read transaction is open, so
        // the marker is set in a transactional context.
        try (Transaction t = transactionService.beginRead()) {
            uiAuthService.failIfNotAdminNoXSRF(req);
            PerfUtils.markSlowCode();
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-scenario-triggers")
    public void runScenarioTriggers (HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            // Forces the trigger thread to run now instead of at its next scheduled pass; the
            // response text is only a confirmation message.
            ScenariosTriggerService svc = SpringUtils.getBean(ScenariosTriggerService.class);
            svc.forceTriggerThreadExecution();
            resp.getWriter().write("Triggers are running; scenarios triggered will execute without delay.");
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-transactions-state")
    public void dumpTransactionsState (HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting transactions state dump");
        // The dump goes both to the log and to the response, so it survives in the logs after the
        // HTTP client has gone.
        DebugTransactionRegistry dtr = SpringUtils.getBean(DebugTransactionRegistry.class);
        String dump = dtr.getTransactionStateDump();
        logger.info(dump);
        resp.getWriter().write("Currently running transactions\n");
        resp.getWriter().write(dump);
    }

    /**
     * Flips global switches on SlowAndFailInterceptor that stay in effect for later backend calls
     * until this endpoint is called again. With no parameters, fail=false and delay=0 restore
     * normal behavior.
     */
    @AuditNotNeeded
    @RequestMapping("/api/debugging/slow-fail")
    public void slowFail (HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(value = "fail", defaultValue = "false", required = false) boolean fail,
            @RequestParam(value = "delay", defaultValue = "0", required = false) int delay) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        SlowAndFailInterceptor.callsDelay = delay;
        SlowAndFailInterceptor.failCalls = fail;
        // fail takes precedence in the message. For example, fail=false with delay=500 reports a
        // 500 msec slowdown, while fail=true reports 503s whatever the delay. A negative delay is
        // stored as given but falls into the normal message.
        if (fail) {
            resp.getWriter().write("From now on, all backend calls will return an HTTP 503 error.");
        } else if (delay > 0) {
            resp.getWriter().write("From now on, all backend calls will be slower. Delay: " + delay + " msec");
        } else {
            resp.getWriter().write("From now on, all backend calls will behave as normal (no additional delay or failure).");
        }
        // Flushes so the client gets the message immediately.
        resp.getWriter().flush();
    }

    /**
     * The input argument is not used. It only makes Spring build a SlowClass from the request
     * before the method runs, using "{}" when none is sent. That conversion happens before the
     * access check below, and the returned fresh instance is then serialized as the body.
     */
    @RequestMapping("/api/debugging/read-and-write-slow-serialization")
    @ResponseBody
    public SlowClass testSlowReadWrite(@RequestParam(defaultValue = "{}") SlowClass input, HttpServletRequest req) throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req, false);
        logger.info("Testing slow read write");
        return new SlowClass();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-sessions")
    public void dumpTrackingSessions (HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting tracking sessions dump");
        // Writes three sections: the active websocket count, the logged-in users seen by the
        // websocket controller, and one tab-separated line per tracking session, which is also
        // logged.
        TrackingService svc = SpringUtils.getBean(TrackingService.class);
        WebSocketController wsc = WebSocketController.getInstance();
        List<TrackingService.TrackingSession> list = svc.listSessions();
        resp.getWriter().write("Active websockets:  " + wsc.getNbActiveSockets() + "\n");
        resp.getWriter().write("\n");
        Collection<AuthCtx> authCtxs = wsc.getCurrentlyLoggedInUsers(true);
        resp.getWriter().write("Currently connected users (" + authCtxs.size() + ")\n");
        resp.getWriter().write("--------------------------------\n");
        for (AuthCtx authCtx : authCtxs) {
            resp.getWriter().write(authCtx.getIdentifier() + "\n");
        }
        resp.getWriter().write("\n");
        resp.getWriter().write("Currently active tracking sessions (" + list.size() + ")\n");
        resp.getWriter().write("--------------------------------------------\n");
        for (TrackingService.TrackingSession ts : svc.listSessions()) {
            Map<String, Object> sp = ts.getStateParams();
            // stateParams may be null. A session whose params lack projectKey also shows "null",
            // because String.valueOf of a missing map value yields "null"; {projectKey: "P1"}
            // shows project=P1.
            String pk = sp == null ? "null" : String.valueOf(sp.get("projectKey"));
            // Produces lines such as "Session id=abc user=jdoe project=P1 idle=false
            // lastRefresh=<local ISO time> state=... stateParams={...}", with tabs between the
            // fields.
            String dbg = String.format("Session id=%s\tuser=%s\tproject=%s\tidle=%s\tlastRefresh=%s\tstate=%s\tstateParams=%s",
            		ts.getSessionId(), ts.getUser().login, pk, ts.isIdle(), DKUDateUtils.isoFormatLocal(ts.getLastRefreshed()), ts.getState(), JSON.json(sp));
            logger.info(dbg);
            resp.getWriter().write(dbg+"\n");
        }
    }

    /**
     * Response shape for dump-llm-mesh, with one PoolDump per pool. The public fields are what the
     * body serializer turns into JSON keys, so renaming a field changes the response format.
     */
    public static class LLMMeshDump {
        public KernelPool.PoolDump piiPool;
        public KernelPool.PoolDump hfPool;
        public KernelPool.PoolDump ragPool;
        public KernelPool.PoolDump testCustomMetricPool;
        public KernelPool.PoolDump docExtractionKernelPool;
        public KernelPool.PoolDump pythonLLMPool;
        public KernelPool.PoolDump vectorStoreQueryToolsPool;
        public KernelPool.PoolDump pythonAgentToolsPool;
        public KernelPool.PoolDump pythonGuardrailsPool;
        public KernelPool.PoolDump customPythonLLMPool;
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-llm-mesh")
    @ResponseBody
    public LLMMeshDump dumpLLMMesh(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam(defaultValue = "false") boolean full) throws Exception {
        // The full flag is passed unchanged to every pool's dump. The pools are dumped one after
        // another, so the result is not a single consistent snapshot across pools.
        metaAuthService.verifyDebugAccess_NT(req, false);

        LLMMeshDump dump = new LLMMeshDump();
        dump.piiPool = piiKernelPool.dump(full);
        dump.hfPool = hfKernelPool.dump(full);
        dump.ragPool = ragKernelPool.dump(full);
        dump.testCustomMetricPool = testCustomMetricKernelPool.dump(full);
        dump.docExtractionKernelPool = docExtractionKernelPool.dump(full);
        dump.pythonLLMPool = pythonLLMServerKernelPool.dump(full);
        dump.vectorStoreQueryToolsPool = vectorStoreQueryToolServerPool.dump(full);
        dump.pythonAgentToolsPool = pythonAgentToolServerPool.dump(full);
        dump.pythonGuardrailsPool = pythonGuardrailServerPool.dump(full);
        dump.customPythonLLMPool = customPythonLLMKernelPool.dump(full);
        return dump;
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-llm-cost-limit-counters")
    @ResponseBody
    public Map<String, LLMCostLimitingCountersRepository.AggregatedDataWithDetails> dumpLLMCostLimitCounters(HttpServletRequest req,
                                                                    HttpServletResponse resp,
                                                                    @RequestParam(defaultValue = "false") boolean full) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, false);
        // Always requests the detailed aggregation (true), whatever the full parameter says.
        return countersRepository.getAllAggregatedData(true);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-llm-cost-limit-counters")
    public void clearLLMCostLimitCounters(HttpServletRequest req,
                                          HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // Resets every cost-limiting counter held by the repository; nothing is preserved or
        // returned.
        countersRepository.clearAllCounters();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/kill-llm-kernels")
    public void killLLMKernels(HttpServletRequest req,
                              HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // Each pool is told to kill its kernels with DeathReason.DEBUG, so the kills are recorded
        // as debug-triggered. The pools are handled in sequence, so an exception from one stops
        // the remaining ones.
        piiKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        hfKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        ragKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        testCustomMetricKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        docExtractionKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        pythonLLMServerKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        vectorStoreQueryToolServerPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        pythonAgentToolServerPool.killAllKernels(KernelPool.DeathReason.DEBUG);
        customPythonLLMKernelPool.killAllKernels(KernelPool.DeathReason.DEBUG);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/kill-llm-requests")
    @ResponseBody
    public void killLLMRequests(HttpServletRequest req,
                                   HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // Asks each pool to kill its in-flight requests rather than its kernels; like the kernel
        // kill, an exception from one pool skips the pools after it.
        piiKernelPool.killAllRequests();
        hfKernelPool.killAllRequests();
        ragKernelPool.killAllRequests();
        testCustomMetricKernelPool.killAllRequests();
        docExtractionKernelPool.killAllRequests();
        pythonLLMServerKernelPool.killAllRequests();
        vectorStoreQueryToolServerPool.killAllRequests();
        pythonAgentToolServerPool.killAllRequests();
        customPythonLLMKernelPool.killAllRequests();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/generate-logs")
    @ResponseBody
    public Long generateLotsOfLogs(HttpServletRequest req,
                                 HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("Starting log dump...");
        // With these constants, 100 threads each emit 500 debug lines, 50,000 in total. Each line
        // is preceded by a random sleep of 0 to 19 ms (nextInt's upper bound is exclusive), about
        // 9.5 ms on average, so each thread runs around 4.75 s and the threads run in parallel.
        int nbThreads = 100;
        int nbLogsByThread = 500;
        int maxLogDelayMs = 20;
        // A fresh pool is created per request; shutdown lets the already-submitted tasks finish,
        // and awaitTermination blocks the HTTP request for up to one hour while they do.
        ExecutorService executor = Executors.newFixedThreadPool(nbThreads);
        Stopwatch counter = Stopwatch.createStarted();
        for (int t = 0; t < nbThreads; t++) {
            executor.submit(() -> {
                try {
                    for (int i = 1; i <= nbLogsByThread; i++) {
                        Thread.sleep(ThreadLocalRandom.current().nextInt(0, maxLogDelayMs));
                        logger.debug("Mass generating logs " + i + "/" + nbLogsByThread);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and ends that thread's loop early, so an
                    // interrupted run simply produces fewer lines.
                    Thread.currentThread().interrupt();
                }
            });
        }

        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);
        logger.info("Log dump took " + counter.elapsed());
        // Returns whole elapsed seconds, truncated, while the log line shows the stopwatch's full
        // formatted duration.
        return counter.elapsed(TimeUnit.SECONDS);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/generate-audit")
    @ResponseBody
    public Long generateLotsOfAudit(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam(defaultValue = "40") int nbThreads,
                                 @RequestParam(defaultValue = "5000") int nbEventsPerThread,
                                 @RequestParam(defaultValue = "2") int maxDelayBetweenEvents) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        // With the defaults, 40 threads each emit 5000 events, 200,000 in total. nbThreads must be
        // positive, because newFixedThreadPool rejects zero or negative sizes with
        // IllegalArgumentException.
        logger.info("Starting audit flood with " + nbThreads + " threads");
        ExecutorService executor = Executors.newFixedThreadPool(nbThreads);
        Stopwatch counter = Stopwatch.createStarted();
        AuditTrailService ats = SpringUtils.getBean(AuditTrailService.class);
        for (int t = 0; t < nbThreads; t++) {
            // The lambda needs an effectively final copy of the loop counter to label its log
            // lines.
            final var tf = t;
            executor.submit(() -> {
                logger.info("Thread " + tf + " starting to emit audit");
                try {
                    for (int i = 1; i <= nbEventsPerThread; i++) {
                        // The guard is required because nextInt(0, 0) throws
                        // IllegalArgumentException. With the default of 2, each sleep is 0 or 1
                        // ms; zero or negative values disable sleeping.
                        if (maxDelayBetweenEvents > 0) {
                            Thread.sleep(ThreadLocalRandom.current().nextInt(0, maxDelayBetweenEvents));
                        }
                        // Even and odd indices alternate between two audit emission APIs, generic
                        // and emittable on the "allcalls" topic, so each thread sends 2500 events
                        // through each with the default count.
                        if (i % 2 == 0) {
                            ats.generic("fake-flooding-audit")
                                .with("projectKey", "A project")
                                .with("authCtx", "some-authctx")
                                .emit();
                        } else {
                            ats.emittable("allcalls", null)
                                .with("msgType", "fake-flooding-audit")
                                .with("projectKey", "A project")
                                .with("authCtx", "some-authctx")
                                .emit();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                logger.info("Thread " + tf + " done emitting audit");
            });
        }

        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.HOURS);
        // Logs milliseconds for precision but returns truncated seconds to the caller, as
        // generate-logs does.
        logger.info("Audit generation took " + counter.elapsed(TimeUnit.MILLISECONDS) + "ms");
        return counter.elapsed(TimeUnit.SECONDS);
    }


    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-named-locks")
    public void dumpNamedLocks (HttpServletRequest req,
            HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);

        logger.info("HTTP: requesting named locks dump");
        // Each named lock yields one text block, written to the response and logged. A locked
        // entry shows its owner and that thread's current stack, for example "[LOCK] foo
        // owner=worker-3(57)" followed by tab-indented frames.
        Map<String, NamedLock.LockInfo> map = NamedLock.dumpAcquiredLocksInfo();
        for (Map.Entry<String, NamedLock.LockInfo> entry : map.entrySet()) {
            String name = entry.getKey();
            NamedLock.LockInfo info = entry.getValue();
            String x = "";
            if (info.isLocked) {
                x = "[LOCK] " + name;
                Thread t = info.owner;
                // A lock can report isLocked with no owner thread; string concatenation then
                // prints "owner=null" and no stack is added.
                x += " owner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
                if (t != null) {
                    x += "\n";
                    // getStackTrace is a live snapshot of the owner taken now, not where the lock
                    // was acquired, and it can be empty if that thread has already ended.
                    for (StackTraceElement e : t.getStackTrace()) {
                        x += "\t" + e.toString() + "\n";
                    }
                }
            }else{
                x += "[FREE] " + name;
            }
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }

        // Read-write locks always report the write owner, reader count and queue length, for
        // example "[RWLOCK] bar writeOwner=null readersCount=2 queueLength=0 (FREE)".
        Map<String, NamedRWLock.RWLockInfo> map1 = NamedRWLock.dumpAcquiredLocksInfo();
        for (Map.Entry<String, NamedRWLock.RWLockInfo> entry : map1.entrySet()) {
            String x = "[RWLOCK] "+entry.getKey();
            NamedRWLock.RWLockInfo info = entry.getValue();
            Thread t = info.owner;
            x += " writeOwner=" + (t == null ? null : t.getName() + "(" + t.getId() + ")");
            x += " readersCount=" + info.readLockCount;
            x += " queueLength=" + info.queueLength;

            if (t != null) {
                x += "\n";
                for (StackTraceElement e : t.getStackTrace()) {
                    x += "\t" + e.toString() + "\n";
                }
            } else
                x += " (FREE)";
            resp.getWriter().write(x + "\n");
            logger.info(x);
        }
    }

    @AuditedCall(value= {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-metrics")
    public void dumpMetrics (HttpServletRequest req,
    		HttpServletResponse resp, @RequestParam(required = false) boolean gc) throws Exception {
    	metaAuthService.verifyDebugAccess_NT(req);
    	logger.info("HTTP: requesting metrics dump");
    	// Writes through the raw output stream, so nothing else in this request may use getWriter.
    	// A missing gc parameter binds to false for the primitive boolean.
    	DKUDebugUtils.printMetrics(resp.getOutputStream(), gc);
    }

    @AuditedCall(value= {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-clearable-metrics")
    public void clearClearableMetrics (HttpServletRequest req,
                           HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: clearing metrics");
        // Resets the clearable timers and meters in the metrics registry; other metric kinds are
        // left untouched.
        DSSMetrics.clearAllTimersAndMeters();
    }

    @AuditedCall(value= {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-inspection")
    public void dumpFileCacheInspection (HttpServletRequest req, HttpServletResponse resp) throws Exception {
    	metaAuthService.verifyDebugAccess_NT(req);
    	logger.info("HTTP: requesting file cache inspection");
    	// Streams the transaction cache's inspection report straight into the response writer.
    	transactionService.getCache().inspectionData(resp.getWriter());
    }

    @AuditedCall(value= {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-file-cache-item")
    public void dumpFileCacheInspection (HttpServletRequest req, HttpServletResponse resp, @RequestParam String path) throws Exception {
    	metaAuthService.verifyDebugAccess_NT(req);
    	logger.info("HTTP: requesting file cache inspection");
    	resp.getWriter().write(transactionService.getCache().fullDumpItem(path));
    }

    @AuditedCall(value= {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/dump-api-tickets")
    public void dumpTickets(HttpServletRequest req,
                            HttpServletResponse resp) throws IOException, DKUSecurityException {
         metaAuthService.verifyDebugAccess_NT(req);
        logger.info("HTTP: requesting API tickets dump");

        BackendAPITicketService ticketService = SpringUtils.getBean(BackendAPITicketService.class);
        // Tab-separated table with a header row, then one row per active ticket: id, local ISO
        // creation time, and the original user's toString.
        resp.getWriter().write("Id\tCreation\tAuthCtx\n");
        for (APITicketService.Ticket ti : ticketService.getAllActiveTickets()) {
            resp.getWriter().write(ti.id);
            resp.getWriter().write("\t");
            resp.getWriter().write(DKUDateUtils.isoFormatLocal(ti.creationTime));
            resp.getWriter().write("\t");
            resp.getWriter().write(ti.getOriginalUser().toString());
            resp.getWriter().write("\n");
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-fake-scenario")
    public void fakeScenarioRun(HttpServletRequest req, HttpServletResponse resp,
    		@RequestParam String projectKey, @RequestParam String scenarioId, @RequestParam String date, @RequestParam String outcome)
    				throws Exception {
        // Asks the scenario service to record a fake run. The scenario, date and outcome strings
        // are passed through as given, and the current user is cast to the concrete auth context
        // type that fakeRun expects.
        metaAuthService.verifyDebugAccess_NT(req, true);
        try (Transaction t = transactionService.beginRead()) {
        	DSSAuthCtx user = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
        	scenariosService.fakeRun(user, projectKey, scenarioId, date, outcome);
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-scenario-report-caches")
    public void clearScenarioReportsCaches(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        try (Transaction t = transactionService.beginRead()) {
            // Cache invalidation runs inside a read transaction; nothing is written to the
            // response.
            scenarioReportsService.invalidateCachedReports();
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/run-fake-future")
    public void fakeFuture(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @RequestParam(required = false) String projectKey,
                                      @RequestParam String payloadClassName,
                                      @RequestParam String payloadMethodName,
                                      @RequestParam boolean randomUser) throws Exception {
        // One Random instance drives the choice of user, dataset and notebook for this request.
        Random random = new java.util.Random();
        DSSAuthCtx authCtx;
        FuturePayload payload;
        try (Transaction t = transactionService.beginRead()) {
            // Admin check, optional user swap, DAO listings and the reflective call all happen
            // inside one read transaction; the future itself is started only after it closes.
            uiAuthService.failIfNotAdmin(req);
            authCtx = (DSSAuthCtx) uiAuthService.getMandatoryUser(req);
            // randomUser picks uniformly among enabled users and runs the future as that user;
            // with no enabled users, nextInt(0) throws IllegalArgumentException.
            if (randomUser) {
                List<UsersDAO.User> users = usersService.listUsersInternalUnsafeEnabledOnly();
                int picked = random.nextInt(users.size());
                authCtx = DSSAuthCtx.forUserLogin(users.get(picked));
            }

            // The payload factory is located by reflection: any loadable class name and the first
            // declared method with the given name. For overloads, which one wins depends on
            // getDeclaredMethods order, which Java does not specify.
            Class<?> payloadClass = Class.forName(payloadClassName);
            Method payloadMethod = null;
            for (Method method: payloadClass.getDeclaredMethods()) {
                if (method.getName().equals(payloadMethodName)) {
                    payloadMethod = method;
                    break;
                }
            }
            List<Object> params = Lists.newArrayList();
            String[] parameterNames = null;
            try {
                // Parameter names are only present when the class was compiled with parameter
                // metadata; otherwise the discoverer returns null and every name becomes "", so no
                // String parameter is filled in below.
                StandardReflectionParameterNameDiscoverer discoverer = new StandardReflectionParameterNameDiscoverer();
                parameterNames = discoverer.getParameterNames(payloadMethod);
            } catch (Throwable e) {
                logger.info("Cannot get method parameter names", e);
            }
            // When no method matched, payloadMethod is null. The assert only fires with assertions
            // enabled; otherwise getParameterTypes throws NullPointerException.
            assert payloadMethod != null;
            Class<?>[] parameterTypes = payloadMethod.getParameterTypes();
            // Builds one argument per parameter, chosen by type and, for Strings, by name. Any
            // type not handled below is passed as null.
            for (int i = 0; i < parameterTypes.length; i++) {
                Class<?> parameterType = parameterTypes[i];
                String parameterName = parameterNames != null ? parameterNames[i] : "";
                logger.info("param " + parameterName + " of type " + parameterType.getCanonicalName());
                Object param = null;
                // Dataset parameters get a random dataset of projectKey, or null if the project
                // has none.
                if (parameterType == Dataset.class) {
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if (datasets.size() > 0)
                        param = Dataset.fromSerialized(datasets.get(random.nextInt(datasets.size())));

                }else if(parameterType.isAssignableFrom(FutureThread.class)){
                    FuturePayload fakePayload = new FuturePayload();
                    fakePayload.displayName = "fake in fake";
                    param = new FakeFutureThread(authCtx, fakePayload);
                } else if (parameterType == ExportInput.class) {
                    // ExportInput gets a random dataset wrapped as an export; with no datasets it
                    // falls back to a BindableExportInput with fixed values.
                    List<SerializedDataset> datasets = datasetsDAO.listUnsafe(projectKey);
                    if (datasets.size() > 0)
                        param = new ExportDataset(authCtx, datasets.get(random.nextInt(datasets.size())));
                    else param = new BindableExportInput("bin", 100L);
                } else if (parameterType == SQLNotebookQuery.class) {
                    // Only the mode is set, to SQL; every other field keeps its default.
                    SQLNotebookQuery query = new SQLNotebookQuery();
                    query.mode = SQLNotebookQuery.QueryMode.SQL;
                    param = query;
                } else if (parameterType == String.class) {
                    // Strings are filled by parameter name. projectKey gets the request value,
                    // notebookName and exportId get fixed placeholders, notebookId gets a random
                    // notebook's id or null if there are none, and any other name gets null.
                    if ("projectKey".equals(parameterName))
                        param = projectKey;
                    else if ("notebookName".equals(parameterName))
                        param = "a notebook";
                    else if ("notebookId".equals(parameterName)) {
                        List<SQLNotebook> notebooks = sqlNotebooksDAO.listUnsafe(projectKey);
                        if (notebooks.size() > 0)
                            param = notebooks.get(random.nextInt(notebooks.size())).id;
                    }
                    else if ("exportId".equals(parameterName))
                        param = "an id of an export";
                }
                params.add(param);
            }
            // invoke with a null target only works for static methods; an instance method fails
            // with NullPointerException. A result that is not a FuturePayload fails the cast.
            payload = (FuturePayload) payloadMethod.invoke(null, params.toArray(new Object[]{}));
        }
        FakeFutureThread ft = new FakeFutureThread(authCtx, payload);
        // The fake thread is submitted with the payload built above, and the FutureResponse
        // returned by runFuture is written back as JSON.
        FutureResponse<String> fr = futureService.runFuture(ft, 100, new TypeToken<FutureResponse<String>>(){});

        writeJSON(resp, fr);
    }

    /**
     * Future whose payload comes from the caller and whose work is only timed progress reporting.
     * It always yields "done" and reports zero for getDangerosity.
     */
    private static class FakeFutureThread extends FutureThread<String> {
        private final FuturePayload payload;

        FakeFutureThread(DSSAuthCtx authCtx, FuturePayload payload) {
            super(authCtx);
            this.payload = payload;
        }

        @Override
        public FuturePayload getPayload() {
            return payload;
        }

        @Override
        public double getDangerosity() {
            return 0;
        }

        @Override
        public String getResult() {
            return "done";
        }

        @Override
        public void execute() throws Exception {
            // Four nested progress levels of 5 steps each give 5×5×5×5 = 625 sleeps of 50 ms,
            // about 31 seconds in total. Try-with-resources pops each level's state when its loop
            // ends.
            try (FutureProgress.AutocloseableFutureProgressState state0 = FutureProgress.pushAutoCloseableState("level 0", 5, FutureProgressState.StateUnit.FILES);) {
                for (int i0 = 0; i0 < 5; i0++) {
                    try (FutureProgress.AutocloseableFutureProgressState state1 = FutureProgress.pushAutoCloseableState("level 1", 5, FutureProgressState.StateUnit.RECORDS);) {
                        for (int i1 = 0; i1 < 5; i1++) {
                            // Level 2 declares 5000 SIZE units and advances by 1000 per inner
                            // round, so after five rounds it reaches exactly its declared total.
                            try (FutureProgress.AutocloseableFutureProgressState state2 = FutureProgress.pushAutoCloseableState("level 2", 5000, FutureProgressState.StateUnit.SIZE);) {
                                for (int i2 = 0; i2 < 5; i2++) {
                                    try (FutureProgress.AutocloseableFutureProgressState state3 = FutureProgress.pushAutoCloseableState("level 3", 5, FutureProgressState.StateUnit.NONE);) {
                                        for (int i3 = 0; i3 < 5; i3++) {
                                            Thread.sleep(50);
                                            state3.increment(1);
                                        }
                                    }
                                    // Each outer increment happens only after the inner state has
                                    // been closed, so a level advances once its child level has
                                    // completed.
                                    state2.increment(1000);
                                }
                            }
                            state1.increment(1);
                        }
                    }
                    state0.increment(1);
                }
            }
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/send-offline-queues")
    public void sendOfflineQueues(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Sends every user's offline notification queue now instead of waiting for the regular
        // schedule.
        userOfflineQueueService.sendAll();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/send-digests")
    public void sendDigests(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Sends all notification digests immediately.
        notificationsDigestsService.sendAll();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/build-usage-summary-reports")
    public void buildUsageSummaryReports(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Builds and saves all usage summary reports now.
        genericUsageSummaryReportsService.saveAll();
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/flood-websocket")
    public void floodWebsocket(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Publishes 1000 identical scenario-finished events in a tight loop to stress websocket
        // delivery; the project, scenario and user names are fixed strings.
        for (int i = 0; i < 1000; i++) {
            pubSubService.publish(new ScenarioStateChangeEvent("fakeproject", "fakeScenario", "fakeRun", ScenarioStateChangeEvent.State.DONE, "fakeUser", "fakeScenarioName" ));
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/invalidate-flow-cache")
    public void invalidateFlowCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        FlowGraphService svc = SpringUtils.getBean(FlowGraphService.class);
        // Drops the flow graph service's cache so the next graph request rebuilds it.
        svc.invalidateCache();
    }



    @RequestMapping("/api/debugging/invalidate-eda-caches")
    @ResponseBody
    public void clearResultsCache(HttpServletRequest req, HttpServletResponse resp)
            throws IOException, DKUSecurityException {
         metaAuthService.verifyDebugAccess_NT(req);
        // Clears the compute service's cached results.
        computeService.clearCaches();
    }

    @RequestMapping("/api/debugging/invalidate-fingerprint-cache")
    @ResponseBody
    public void clearFingerprintCache(HttpServletRequest req, HttpServletResponse resp)
            throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Clears the fingerprint service's cache.
        fingerprintService.clearCache();
    }

    @RequestMapping("/api/debugging/invalidate-drift-caches")
    @ResponseBody
    public void clearDriftCaches(HttpServletRequest req, HttpServletResponse resp)
            throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Clears the drift service's caches.
        driftService.clearCaches();
    }

    @RequestMapping("/api/debugging/invalidate-in-memory-keys")
    @ResponseBody
    public void clearInMemoryKeys(HttpServletRequest req, HttpServletResponse resp)
            throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Invalidates the API keys held in memory by the public API key service.
        publicAPIKeysService.invalidateInMemoryAPIKeys();
    }

    @RequestMapping("/api/debugging/list-in-memory-keys")
    @ResponseBody
    public List<LegacyGlobalScopePublicAPIKey> listInMemoryKeys(HttpServletRequest req, HttpServletResponse resp)
            throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Returns the API keys currently held in memory, serialized as the response body.
        return publicAPIKeysService.listInMemoryAPIKeys();
    }

    @RequestMapping("/api/debugging/put-in-memory-key-in-the-past")
    @ResponseBody
    public void putInMemoryKeyInThePast(HttpServletRequest req, HttpServletResponse resp, @RequestParam String keyId)
            throws DKUSecurityException {
        metaAuthService.verifyDebugAccess_NT(req);
        // Passes the given key id to the service, which moves that in-memory key into the past;
        // the request returns no body.
        publicAPIKeysService.putInMemoryAPIKeyInThePast(keyId);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-global-graph")
    public void getFlowGlobalGraph(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            FlowGraphService svc = SpringUtils.getBean(FlowGraphService.class);
            // The computed graph is discarded. The endpoint only triggers the computation inside a
            // read transaction and writes nothing to the response.
            svc.getGlobalGraph(true);
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-global-graph-unsafe")
    public void getFlowGlobalGraphUnsafe(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            FlowGraphService svc = SpringUtils.getBean(FlowGraphService.class);
            // Same as the previous endpoint but through the unsafe variant of the global graph
            // computation; the result is discarded.
            svc.getGlobalGraphUnsafe(true);
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-project-graph")
    public void getFlowProjectGraph(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            FlowGraphService svc = SpringUtils.getBean(FlowGraphService.class);
            // Builds the graph for one project inside a read transaction and discards it.
            svc.getProjectGraph(projectKey, true);
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/get-flow-project-graph-unsafe")
    public void getFlowProjectGraphUnsafe(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        try (Transaction t = transactionService.beginRead()) {
            FlowGraphService svc = SpringUtils.getBean(FlowGraphService.class);
            // Unsafe variant for one project; it takes only the key, with no extra flag.
            svc.getProjectGraphUnsafe(projectKey);
        }
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/datacatalog-index-all")
    public void dataCatalogIndexAll(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("Queuing index all");
        InternalDataCatalogService svc = SpringUtils.getBean(InternalDataCatalogService.class);
        // Only enqueues a force-index-all event on the indexer queue; the request returns without
        // waiting for indexing to run.
        svc.debugOnlyGetIndexerQueue().add(new DebugForceIndexAllEvent());
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/datacatalog-index-project")
    public void dataCatalogIndexAll(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("Queuing index project");
        InternalDataCatalogService svc = SpringUtils.getBean(InternalDataCatalogService.class);
        DebugForceIndexProjectEvent evt = new DebugForceIndexProjectEvent();
        evt.projectKey = projectKey;
        svc.debugOnlyGetIndexerQueue().add(evt);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/datacatalog-index-all-external")
    public void dataCatalogIndexAllExternal(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String action) throws Exception {
        // The action parameter is validated before any auth check. Anything other than exactly
        // INDEX or SCAN, including null or lower case, gets a 400 with a hint.
        if (action == null || !(action.equals("INDEX") || action.equals("SCAN"))) {
            resp.setStatus(400);
            resp.getWriter().write("Missing parameter action: [INDEX, SCAN]");
            return;
        }
        uiAuthService.failIfNotAdmin(req);

        AuthCtx user = uiAuthService.getMandatoryUser(req);

        ConnectionsIndexingService indexingService = SpringUtils.getBean(ConnectionsIndexingService.class);
        ConnectionsIndexingService.ListIndexableConnectionsResponse connections = indexingService.getIndexableConnections_NT(user);

        FutureResponse<InfoMessage.InfoMessages> futureResponse = null;
        Set<String> selectedConnections = null;
        // After validation exactly one branch runs: SCAN starts a scan-and-index over the
        // scannable connections, and INDEX starts indexing the indexable ones.
        if (action.equals("SCAN")) {
            selectedConnections = connections.scannableConnections;
            futureResponse = indexingService.startScanAndIndex(selectedConnections, user);
        } else if (action.equals("INDEX")) {
            selectedConnections = connections.indexableConnections;
            futureResponse = indexingService.startIndex(selectedConnections, user);
        }

        // Reached only if the service returned no future; the response is left empty with the
        // default status.
        if (futureResponse == null || selectedConnections == null) return;

        // Blocks the request until the indexing job has finished, so the metadata read next
        // reflects its result.
        futureService.waitForFinalResponse(futureResponse.jobId);
        Map<String, ConnectionMetadataDAO.ConnectionMetadata> all = SpringUtils.getBean(ConnectionMetadataDAO.class).getAll();
        List<ConnectionMetadataDAO.ConnectionMetadata> result = new ArrayList<>();
        // One entry per selected connection, in set iteration order. A connection with no stored
        // metadata contributes a null element instead of being skipped.
        for(String selectedConnection : selectedConnections) {
            result.add(all.get(selectedConnection));
        }
        writeJSON(resp, result);
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/clear-shaker-table-cache")
    public void clearShakerTableCache(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        logger.info("Clearing table cache");
        PubSubService svc = SpringUtils.getBean(PubSubService.class);
        // Clears the table cache by publishing an event, so the clearing is done by whatever
        // handles that event rather than here.
        svc.publish(new DebugClearShakerTableCache());
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-global-log-level")
    public void setGlobalLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        // log4j's Level.toLevel is case-insensitive and falls back to DEBUG for an unrecognised
        // name, so "warn" sets WARN but a typo silently sets DEBUG on the root logger.
        Logger.getRootLogger().setLevel(Level.toLevel(level));
    }

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/set-logger-log-level")
    public void setLoggerLogLevel(HttpServletRequest req, HttpServletResponse resp, @RequestParam String logger, @RequestParam String level) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        // The logger parameter shadows the static field inside this method. Logger.getLogger
        // creates the named logger if it does not exist, and the same DEBUG fallback applies to
        // the level.
        Logger.getLogger(logger).setLevel(Level.toLevel(level));
    }

	@AuditedCall(value = {"msgType", "scenario-debug"})
	@RequestMapping("/api/debugging/get-trigger-queueing-info")
	public void getTriggerQueueingInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		metaAuthService.verifyDebugAccess_NT(req);
		// Writes the scenario trigger service's queueing info as JSON.
		writeJSON(resp, scenariosTriggerService.getTriggerQueueingInfo());
	}

	@AuditedCall(value = {"msgType", "resync-project-folders"})
	@RequestMapping("/api/debugging/resync-project-folders")
	public void resyncProjectFolders(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		metaAuthService.verifyDebugAccess_NT(req);
		// Runs the project-folder cleanup with its flag set to false.
		projectFoldersService.cleanUpProjectFolders_NT(false);
	}

    @AuditedCall(value = {"msgType", "internal-debug"})
    @RequestMapping("/api/debugging/reloadTutorials")
    public void reloadTutorials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        metaAuthService.verifyDebugAccess_NT(req);
        // Fetches the tutorials immediately.
        tutorialsService.fetchNow();
    }
}
