/*
 * Reads and saves webapp settings in the store and manages backend processes for webapps in
 * memory. Stored reads mostly run in the transaction bound to the calling thread, while the _NT
 * methods open their own read transactions. A restart stops any backend, then in a background
 * future writes the code to a run folder, picks a free port, creates an API ticket and launches
 * python3 with them in its environment. Three concurrent maps, all keyed by "PROJECTKEY.id", hold
 * the process, the backend instance and the ticket, and are kept in step by startBackend and
 * stopBackend.
 */
package com.daltetra.dip.webapps;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.google.gson.reflect.TypeToken;

/**
 * The webapps of projects, stored as {@code config/projects/<KEY>/web_apps/<id>.json} (their code in
 * files of {@code web_apps/<id>/}), and the backends running for them in this program: {@code python3}
 * processes running the backend code from {@code run/webapps/<KEY>/<id>/backend.py} of the data
 * directory, told their port in {@code DKU_BACKEND_PORT} and the secret of an API ticket of the user who started
 * them in {@code DKU_API_TICKET} (revoked when they stop).
 */
@Service
public class WebAppsService {
    static DKULogger logger = DKULogger.getLogger("dku.webapps");

    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private APITicketService apiTicketService;

    /** The backend processes started for webapps, by {@code PROJECTKEY.id}. */
    private final Map<String, Process> runningBackends = new ConcurrentHashMap<>();
    /** The backends started for webapps, running or not, by {@code PROJECTKEY.id}. */
    private final Map<String, WebAppBackendInstance> backends = new ConcurrentHashMap<>();
    /** The API tickets of the started backends, by {@code PROJECTKEY.id}. */
    private final Map<String, APITicketService.Ticket> tickets = new ConcurrentHashMap<>();

    public static class WebAppSaveResponse {
        public String projectKey;
        public String id;
        public boolean created;
    }

    static String path(String projectKey, String webAppId) {
        return "projects/" + projectKey + "/web_apps/" + webAppId + ".json";
    }

    /** The webapp with its code, read in the thread's transaction; null if it does not exist. */
    public WebApp getOrNullUnsafe(String projectKey, String webAppId) throws ReflectiveOperationException {
        WebApp w = getOrNullUnsafe_noCode(projectKey, webAppId);
        if (w != null) WebAppHandler.buildHandler(w).readCodeFiles();
        return w;
    }

    private WebApp getOrNullUnsafe_noCode(String projectKey, String webAppId) {
        WebApp w = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, webAppId), WebApp.class);
        if (w != null) {
            // projectKey and id always come from the path, overwriting any values held in the
            // stored JSON.
            w.projectKey = projectKey;
            w.id = webAppId;
        }
        return w;
    }

    public WebApp getMandatoryUnsafe(String projectKey, String webAppId) throws ReflectiveOperationException {
        WebApp w = getOrNullUnsafe(projectKey, webAppId);
        if (w == null) throw new NotFoundException("Webapp '" + webAppId + "' in '" + projectKey + "' doesn't exist");
        return w;
    }

    /** The webapp without its code. */
    public WebApp getMandatoryUnsafe_noCode(String projectKey, String webAppId) {
        WebApp w = getOrNullUnsafe_noCode(projectKey, webAppId);
        if (w == null) throw new NotFoundException("Webapp '" + webAppId + "' in '" + projectKey + "' doesn't exist");
        return w;
    }

    public List<WebApp.WebAppListItem> listHeads_NT(String projectKey) {
        List<WebApp.WebAppListItem> ret = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            // Each listed name is read through the thread's transaction, which is the read
            // transaction opened just above.
            for (String id : t.listJsonNames("projects/" + projectKey + "/web_apps")) {
                WebApp w = getOrNullUnsafe_noCode(projectKey, id);
                WebApp.WebAppListItem item = new WebApp.WebAppListItem();
                item.projectKey = projectKey;
                item.id = id;
                item.name = w.name;
                item.type = w.type;
                item.tags = w.tags;
                item.backendEnabled = w.params != null && w.params.isBackendEnabled();
                // Running means a process was started in this program and is still alive;
                // processes from an earlier run of the program are not seen.
                Process p = runningBackends.get(projectKey + "." + id);
                item.backendRunning = p != null && p.isAlive();
                ret.add(item);
            }
        }
        return ret;
    }

    /**
     * Writes the webapp's JSON, without its code params (the handler writes the code files), in the
     * thread's write transaction. triggerTrust is not acted on here: callers trust once they commit.
     */
    public WebAppSaveResponse save(WebApp webApp, boolean triggerTrust) throws ReflectiveOperationException {
        // The copy keeps code out of the stored JSON while leaving the caller's object and its
        // code intact.
        WebApp noCode = JSON.deepCopy(webApp);
        WebAppHandler.buildHandler(noCode).clearCodeParams();
        WebAppSaveResponse ret = new WebAppSaveResponse();
        ret.projectKey = webApp.projectKey;
        ret.id = webApp.id;
        // Checked before the write; afterwards the file would always exist.
        ret.created = !TransactionContext.retrieve().exists(path(webApp.projectKey, webApp.id));
        TransactionContext.retrieveWrite().writeObject(path(webApp.projectKey, webApp.id), noCode);
        return ret;
    }

    public void stopBackend(WebApp webApp) throws InterruptedException {
        String key = webApp.projectKey + "." + webApp.id;
        WebAppBackendInstance b = backends.get(key);
        // The instance stays in backends, so getBackendState keeps reporting the stopped instance
        // rather than a synthesized STOPPED state.
        runningBackends.remove(key);
        APITicketService.Ticket ticket = tickets.remove(key);
        // Revoking the ticket cuts the old backend's API access, even if stopping its process
        // fails afterwards.
        if (ticket != null) apiTicketService.revokeTicket(ticket);
        if (b != null) b.stop();
    }

    /** Stops the webapp's backend if it runs and starts it again, in the background. */
    public FutureResponse<WebAppBackendInstance.BackendState> restartBackend_NT(AuthCtx authCtx, WebApp webApp) throws Exception {
        // The code is read in the caller's thread, so a webapp without a backend fails before any
        // future is started.
        String code = WebAppHandler.buildHandler(webApp).getBackendCode();
        if (code == null) throw new IllegalArgumentException("Webapp '" + webApp.id + "' has no Python backend");
        return futureService.runFuture(new SimpleFutureThread<WebAppBackendInstance.BackendState>(authCtx) {
            @Override
            protected WebAppBackendInstance.BackendState compute() throws Exception {
                // The old backend is stopped first so that its key, ticket and process entries are
                // replaced, not duplicated.
                stopBackend(webApp);
                return startBackend(authCtx, webApp, code);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("webapp-backend-restart", "Restart backend of webapp " + webApp.projectKey + "." + webApp.id);
            }
        }, 0, new TypeToken<FutureResponse<WebAppBackendInstance.BackendState>>() {});
    }

    private WebAppBackendInstance.BackendState startBackend(AuthCtx authCtx, WebApp webApp, String code) throws Exception {
        File dir = new File(DKUApp.getBaseFolderF(), "run/webapps/" + webApp.projectKey + "/" + webApp.id);
        // Each start rewrites backend.py from the given code, so the process always runs the code
        // passed to this restart.
        Files.createDirectories(dir.toPath());
        Files.writeString(new File(dir, "backend.py").toPath(), code);
        int port;
        // Binding to port 0 lets the system choose a free port; the socket is closed before the
        // backend binds it itself.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ProcessBuilder pb = new ProcessBuilder("python3", "backend.py").directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "backend.log"));
        pb.environment().put("DKU_BACKEND_PORT", String.valueOf(port));
        pb.environment().put("DKU_PROJECT_KEY", webApp.projectKey);
        pb.environment().put("DKU_WEBAPP_ID", webApp.id);
        String key = webApp.projectKey + "." + webApp.id;
        // The ticket is created before the process starts so its secret can be passed in the
        // environment; it is kept in tickets so that stopBackend can revoke it.
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "Backend of webapp " + key, new WebAppBackendRunner(webApp.projectKey, webApp.id));
        tickets.put(key, ticket);
        pb.environment().put("DKU_API_TICKET", ticket.getSecret());
        WebAppBackendInstance b = new WebAppBackendInstance(webApp.projectKey, webApp.id, pb.start(), port, new File(dir, "backend.log"));
        backends.put(key, b);
        runningBackends.put(key, b.process);
        logger.info("Started backend of webapp " + key + " (pid " + b.process.pid() + ", port " + port + ")");
        // Wait a while for the backend to listen on its port, or to exit
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end && b.process.isAlive(); Thread.sleep(100)) {
            // Polls every 100 ms for up to 10 s, with each connect attempt capped at 200 ms, and
            // ends early once a connect succeeds or the process exits; the state is returned
            // whether or not the port ever opened.
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("localhost", port), 200);
                break;
            } catch (IOException e) {
                // not listening yet
            }
        }
        return b.getState(true);
    }

    /**
     * Once the general settings changed, restarts the running webapp backends (in the background) so
     * that they run with the new settings; tells which in the messages.
     */
    public void reloadWebAppsIfNecessary(AuthCtx authCtx, GeneralSettingsChangedEvent changeEvent, InfoMessage.InfoMessages messages) throws Exception {
        // Nothing is restarted unless the event reports a change.
        if (!changeEvent.hasChanged()) return;
        for (WebAppBackendInstance b : backends.values()) {
            if (!b.process.isAlive()) continue;
            WebApp webApp;
            try (Transaction t = transactionService.beginRead()) {
                // The webapp is read with its code, because the restart needs the backend code.
                webApp = getOrNullUnsafe(b.projectKey, b.webAppId);
            }
            if (webApp == null) continue;
            // Each restart runs in its own future, so this method returns without waiting for the
            // backends to come back.
            restartBackend_NT(authCtx, webApp);
            messages.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "Webapp backend restarted", b.projectKey + "." + b.webAppId));
        }
    }

    public WebAppBackendInstance.BackendState getBackendState(WebApp webApp, boolean keepSensitiveInfo) throws IOException {
        WebAppBackendInstance b = backends.get(webApp.projectKey + "." + webApp.id);
        if (b != null) return b.getState(keepSensitiveInfo);
        // A webapp never started in this program reports STOPPED.
        WebAppBackendInstance.BackendState s = new WebAppBackendInstance.BackendState();
        s.projectKey = webApp.projectKey;
        s.webAppId = webApp.id;
        s.state = "STOPPED";
        return s;
    }

    /**
     * Reads only the fields needed for backend listing; its id comes from the JSON content rather
     * than from the file name.
     */
    public static class WebAppSettings {
        public String id;
        public String name;
        public String type;
        public Params params = new Params();

        public static class Params {
            public boolean backendEnabled;
            public boolean autoStartBackend;
        }
    }

    public static class WebAppBackendInfo {
        public String webAppId;
        public String name;
        public boolean hasBackend;
        public boolean autoStartBackend;
        /** RUNNING, STOPPED, NO_BACKEND, or UNKNOWN when the state could not be read in time. */
        public String state;
        public String error;
    }

    /**
     * The backend state of the project's webapps, read in parallel on the executor within its time
     * budget: only auto-started ones if asked, and those without backend if asked.
     */
    public List<WebAppBackendInfo> getBackendInfoListForProject_NT(DKUExecutors.DKUExecutor executor, String projectKey,
                                                                  boolean autoStartedOnly, boolean includeWebappsWithNoBackend) throws Exception {
        List<WebAppSettings> webapps;
        try (Transaction t = transactionService.beginRead()) {
            String dir = "projects/" + projectKey + "/web_apps";
            // Files that read as null are dropped before states are collected.
            webapps = t.listJsonNames(dir).stream()
                    .map(n -> t.readObjectUnsafe(dir + "/" + n + ".json", WebAppSettings.class)).filter(Objects::nonNull).collect(Collectors.toList());
        }
        List<WebAppBackendInfo> ret = new ArrayList<>();
        List<Future<String>> states = new ArrayList<>();
        for (WebAppSettings w : webapps) {
            WebAppBackendInfo info = new WebAppBackendInfo();
            info.webAppId = w.id;
            info.name = w.name;
            info.hasBackend = w.params != null && w.params.backendEnabled;
            // Only a webapp with an enabled backend can count as auto-started.
            info.autoStartBackend = info.hasBackend && w.params.autoStartBackend;
            // With autoStartedOnly, backends that are not auto-started are skipped, but webapps
            // without any backend pass this check and are filtered only by the next one.
            if (autoStartedOnly && !info.autoStartBackend && info.hasBackend) continue;
            if (!info.hasBackend && !includeWebappsWithNoBackend) continue;
            ret.add(info);
            String key = projectKey + "." + w.id;
            // states is kept index-aligned with ret, with null standing for a webapp without a
            // backend.
            states.add(info.hasBackend ? executor.submit(() -> {
                Process p = runningBackends.get(key);
                return p != null && p.isAlive() ? "RUNNING" : "STOPPED";
            }) : null);
        }
        for (int i = 0; i < ret.size(); i++) {
            WebAppBackendInfo info = ret.get(i);
            if (states.get(i) == null) {
                info.state = "NO_BACKEND";
                continue;
            }
            try {
                // A timeout or failure affects only this entry, which becomes UNKNOWN with its
                // error message.
                info.state = executor.getWithinBudget(states.get(i));
            } catch (Exception e) {
                info.state = "UNKNOWN";
                info.error = ExceptionUtils.getMessageWithCauses(e);
            }
        }
        return ret;
    }

    /** The webapps whose backend runs now, read in the thread's transaction. */
    public List<WebApp> listRegisteredBackends() {
        List<WebApp> ret = new ArrayList<>();
        Transaction t = TransactionContext.retrieve();
        runningBackends.forEach((key, p) -> {
            if (!p.isAlive()) return;
            // The key is split at the first dot only, so "P.a.b" gives project "P" and id "a.b".
            String[] parts = key.split("\\.", 2);
            // Read without code, and with projectKey and id set from the key.
            WebApp w = t.readObjectUnsafe("projects/" + parts[0] + "/web_apps/" + parts[1] + ".json", WebApp.class);
            if (w != null) {
                w.projectKey = parts[0];
                w.id = parts[1];
                ret.add(w);
            }
        });
        return ret;
    }

    /** Restarts the running backends of these webapps, each in the background, as the caller. */
    public void restartBackends_NT(Collection<WebApp> webApps, AuthCtx authCtx) throws Exception {
        for (WebApp w : webApps) {
            Process p = runningBackends.get(w.projectKey + "." + w.id);
            // Webapps with no live process are skipped, so calling this cannot start a backend
            // that is not already running.
            if (p == null || !p.isAlive()) continue;
            logger.infoV("Restarting the backend of webapp %s.%s for %s", w.projectKey, w.id, authCtx.getIdentifier());
            WebApp withCode;
            try (Transaction t = transactionService.beginRead()) {
                // Throws NotFoundException if the webapp was deleted, which stops the remaining
                // restarts.
                withCode = getMandatoryUnsafe(w.projectKey, w.id);
            }
            restartBackend_NT(authCtx, withCode);
        }
    }

    /** The project's webapps, without their code. */
    public List<WebApp> listUnsafe(String projectKey) {
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/web_apps").stream()
                .map(id -> getOrNullUnsafe_noCode(projectKey, id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public int approximateCount(String projectKey) {
        // Counts stored JSON files without reading them, so unreadable files are counted too.
        return TransactionContext.retrieve().listJsonNames("projects/" + projectKey + "/web_apps").size();
    }
}
