/*
 * Both sync entry points read their items inside a read transaction, emit an audit event, then
 * hand the items to run. run takes the single-sync flag and starts a background task that posts
 * the items and fills the report. The flag is released by the task's cleanup when it ends, or by
 * run itself if starting fails. getGovernedPackagesOrNull_NT queries Govern directly and waits for
 * its answer.
 */
package com.daltetra.dip.gh;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * Sends this node's items to the Govern node of the general settings ({@code governIntegrationSettings}):
 * its projects (all, or one), or the published projects of its project deployer. Each sync is one
 * {@code POST <nodeExternalUrl>/api/sync} of {@code {nodeId, nodeType, scope, items}} with the settings'
 * API key as a Bearer token; Govern answers how many items it received and how many of this node's
 * items of that scope it knows. One sync runs at a time.
 */
@Service
public class GovernIntegrationService {
    static DKULogger logger = DKULogger.getLogger("dku.govern");

    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private FutureService futureService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Set by run before a sync starts and cleared when it ends, so a second request fails at once
     * instead of overlapping.
     */
    private final AtomicBoolean syncRunning = new AtomicBoolean();

    public static class GovernSyncReport {
        public String scope;
        public int sentItems;
        /** This node's items of the scope that Govern knows, after the sync. */
        public int knownItems;
    }

    public static class GovernDeployerSyncReport extends GovernSyncReport {
    }

    /**
     * One item as posted to Govern and as read back from it; only the fields that apply are set,
     * so projects have no bundles and published projects no name.
     */
    static class SyncItem {
        String type;
        String key;
        String name;
        String owner;
        List<String> bundles;
    }

    /** Syncs the projects of this node (only that one when a project key is given). */
    public FutureResponse<GovernSyncReport> checkConcurrentAndFullSync(AuthCtx authCtx, String auditType, String projectKey) throws Exception {
        GeneralSettingsDAO.GovernIntegrationSettings settings;
        List<SyncItem> items = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            settings = checkEnabled();
            // Checked up front so an unknown key fails with NotFoundException rather than syncing
            // an empty list.
            if (projectKey != null && projectsService.getOrNullUnsafe(projectKey) == null) {
                throw new NotFoundException("Project not found: " + projectKey);
            }
            // With a key, only that project is walked; otherwise every key that listKeys returns,
            // in its order.
            for (String key : projectKey != null ? List.of(projectKey) : projectsService.listKeys()) {
                SerializedProject p = projectsService.getOrNullUnsafe(key);
                // A project listed but gone by the time it is read is skipped.
                if (p == null) continue;
                SyncItem item = new SyncItem();
                item.type = "PROJECT";
                item.key = p.projectKey;
                item.name = p.name;
                item.owner = p.owner;
                items.add(item);
            }
        }
        // Emitted before run, so a request refused because a sync is already running is still
        // audited.
        auditTrailService.generic(auditType).with("projectKey", projectKey).emit();
        return run(authCtx, settings, "projects", items, new GovernSyncReport(), new TypeToken<FutureResponse<GovernSyncReport>>() {});
    }

    /** Syncs the published projects of this node's project deployer. */
    public FutureResponse<GovernDeployerSyncReport> checkConcurrentAndDeployerFullSync(AuthCtx authCtx) throws Exception {
        GeneralSettingsDAO.GovernIntegrationSettings settings;
        List<SyncItem> items = new ArrayList<>();
        try (Transaction t = transactionService.beginRead()) {
            settings = checkEnabled();
            String dir = "project-deployer/published-projects";
            // Each JSON file in the directory is one published project, and its file name is the
            // item key.
            for (String key : t.listJsonNames(dir)) {
                PublishedProjectsService.PublishedProject pp = t.readObjectUnsafe(dir + "/" + key + ".json", PublishedProjectsService.PublishedProject.class);
                SyncItem item = new SyncItem();
                item.type = "PUBLISHED_PROJECT";
                item.key = key;
                item.owner = pp.owner;
                item.bundles = new ArrayList<>();
                // Only bundle ids are sent, and the list is empty, not null, when there are none.
                for (PublishedProjectsService.PublishedBundle b : pp.packages) item.bundles.add(b.id);
                items.add(item);
            }
        }
        auditTrailService.generic("govern-integration-deployer-sync").emit();
        return run(authCtx, settings, "deployer", items, new GovernDeployerSyncReport(), new TypeToken<FutureResponse<GovernDeployerSyncReport>>() {});
    }

    /** Whether the Govern integration is enabled; fails when it is enabled without a Govern node URL. */
    public static boolean enabledWithSanityChecksIfEnabled() {
        GeneralSettingsDAO.GovernIntegrationSettings s = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().governIntegrationSettings;
        // Missing or disabled settings mean disabled, not an error.
        if (s == null || !s.enabled) return false;
        // Enabled without a URL is a configuration error, so it throws instead of answering false.
        if (StringUtils.isBlank(s.nodeExternalUrl)) throw ErrorContext.iae("The Govern integration is enabled without a Govern node URL");
        return true;
    }

    /**
     * The packages (bundles, versions) of the published item that the Govern node knows from this
     * node's deployer syncs; null when it knows no such item.
     */
    public List<String> getGovernedPackagesOrNull_NT(String publishedItemId) throws Exception {
        GeneralSettingsDAO.GovernIntegrationSettings settings = generalSettingsDAO.getUnsafeAutoTXN().governIntegrationSettings;
        // The trailing slash is trimmed so the path joins without a double slash, and the node id
        // is URL-encoded as a query value.
        String url = StringUtils.removeEnd(settings.nodeExternalUrl, "/") + "/api/items?scope=deployer&nodeId="
                + java.net.URLEncoder.encode(ApplicationConfigurator.getNodeId(), java.nio.charset.StandardCharsets.UTF_8);
        // The request times out after sixty seconds, and any status other than 200 throws with the
        // body in the message.
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60)).GET();
        // The Bearer header is sent only when a key is set, and a blank key sends none.
        if (StringUtils.isNotBlank(settings.apiKey)) req.header("Authorization", "Bearer " + settings.apiKey);
        HttpResponse<String> resp = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
        if (resp.statusCode() != 200) throw new IllegalStateException("Govern node answered HTTP " + resp.statusCode() + ": " + resp.body());
        // The answer is an array of items; entries without a key are skipped, and the first match
        // wins.
        for (JsonObject item : JSON.parse(resp.body(), JsonObject[].class)) {
            if (item.has("key") && publishedItemId.equals(item.get("key").getAsString())) {
                SyncItem si = JSON.parse(item, SyncItem.class);
                // A known item without bundles yields an empty list, which keeps null for an item
                // Govern does not know.
                return si.bundles == null ? new ArrayList<>() : si.bundles;
            }
        }
        return null;
    }

    private GeneralSettingsDAO.GovernIntegrationSettings checkEnabled() {
        GeneralSettingsDAO.GovernIntegrationSettings s = generalSettingsDAO.getUnsafe().governIntegrationSettings;
        // Here a blank URL counts as not enabled, so both syncs fail with the same message
        // whichever setting is missing.
        if (s == null || !s.enabled || StringUtils.isBlank(s.nodeExternalUrl)) throw ErrorContext.iae("The Govern integration is not enabled");
        return s;
    }

    private <R extends GovernSyncReport> FutureResponse<R> run(AuthCtx authCtx, GeneralSettingsDAO.GovernIntegrationSettings settings, String scope,
                                                             List<SyncItem> items, R report, TypeToken<FutureResponse<R>> type) throws Exception {
        // compareAndSet lets only one caller flip the flag, and the others fail at once.
        if (!syncRunning.compareAndSet(false, true)) throw ErrorContext.iae("A Govern sync is already running");
        try {
            // Waits 0, which runFuture turns into a 1 ms join, so the answer is normally the
            // running task, followed through its job id.
            return futureService.runFuture(new SimpleFutureThread<R>(authCtx) {
                @Override
                protected R compute() throws Exception {
                    JsonObject body = new JsonObject();
                    body.addProperty("nodeId", ApplicationConfigurator.getNodeId());
                    body.addProperty("nodeType", ApplicationConfigurator.getNodeType().name());
                    body.addProperty("scope", scope);
                    body.add("items", JSON.gson().toJsonTree(items));
                    HttpRequest.Builder req = HttpRequest.newBuilder(URI.create(StringUtils.removeEnd(settings.nodeExternalUrl, "/") + "/api/sync"))
                            .timeout(Duration.ofSeconds(60)).header("Content-Type", "application/json")
                            .POST(HttpRequest.BodyPublishers.ofString(JSON.json(body)));
                    if (StringUtils.isNotBlank(settings.apiKey)) req.header("Authorization", "Bearer " + settings.apiKey);
                    HttpResponse<String> resp = HttpClient.newHttpClient().send(req.build(), HttpResponse.BodyHandlers.ofString());
                    if (resp.statusCode() != 200) {
                        throw new IllegalStateException("Govern node answered HTTP " + resp.statusCode() + ": " + resp.body());
                    }
                    // The answer must hold a numeric known field; the report fills the object
                    // passed in, so the caller's instance is what the task returns.
                    JsonObject answer = JSON.parse(resp.body(), JsonObject.class);
                    report.scope = scope;
                    // sentItems is the count posted: 12 projects give 12, whatever Govern keeps.
                    report.sentItems = items.size();
                    report.knownItems = answer.get("known").getAsInt();
                    logger.info("Synced " + items.size() + " " + scope + " items to Govern at " + settings.nodeExternalUrl);
                    return report;
                }

                @Override
                public FuturePayload getPayload() {
                    // The label names the scope, for example "Sync projects to Govern".
                    return FuturePayload.newSimple("govern-sync", "Sync " + scope + " to Govern");
                }

                @Override
                public void postRunCleanup() {
                    // Runs when the task ends, on success or failure, because FutureThreadBase
                    // calls it from a finally.
                    syncRunning.set(false);
                }
            }, 0, type);
        } catch (Exception | Error e) {
            // Covers failures before or while starting, so the flag is not left set with no task
            // to clear it.
            syncRunning.set(false);
            throw e;
        }
    }
}
