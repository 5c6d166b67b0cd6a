package com.daltetra.dip.webapps;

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

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;

/**
 * The webapps of projects, stored as {@code config/projects/<KEY>/web_apps/<id>.json}, and the
 * backends running for them in this program.
 */
@Service
public class WebAppsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.webapps");

    @Autowired private TransactionService transactionService;

    /** The backend processes started for webapps, by {@code PROJECTKEY.id}. */
    private final Map<String, Process> runningBackends = new ConcurrentHashMap<>();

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
            info.autoStartBackend = info.hasBackend && w.params.autoStartBackend;
            if (autoStartedOnly && !info.autoStartBackend && info.hasBackend) continue;
            if (!info.hasBackend && !includeWebappsWithNoBackend) continue;
            ret.add(info);
            String key = projectKey + "." + w.id;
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
            String[] parts = key.split("\\.", 2);
            WebApp w = t.readObjectUnsafe("projects/" + parts[0] + "/web_apps/" + parts[1] + ".json", WebApp.class);
            if (w != null) {
                w.projectKey = parts[0];
                w.id = parts[1];
                ret.add(w);
            }
        });
        return ret;
    }

    /**
     * Stops the backends of these webapps, as the caller; each starts again when its webapp is next
     * served (starting backends comes with the webapps area).
     */
    public void restartBackends_NT(Collection<WebApp> webApps, AuthCtx authCtx) {
        for (WebApp w : webApps) {
            Process p = runningBackends.remove(w.projectKey + "." + w.id);
            if (p == null) continue;
            logger.infoV("Restarting the backend of webapp %s.%s for %s", w.projectKey, w.id, authCtx.getIdentifier());
            p.destroy();
        }
    }
}
