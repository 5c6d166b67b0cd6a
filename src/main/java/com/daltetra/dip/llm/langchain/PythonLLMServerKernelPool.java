/*
 * Callers ask for an agent version's kernel through getAgentKernelURL or wakeUp, and both go
 * through ensureKernel under the pool's lock. ensureKernel rebuilds the version's settings and
 * reuses the running kernel only if its settings are equal; otherwise it starts a new one.
 * Starting writes the settings to the new process's stdin and waits for a LISTENING line on its
 * stdout to learn its port. The kernels map is shared with shutdownKernels, which stops and
 * removes entries, and with getKernelDump, which reads each ready kernel's counters.
 */
package com.daltetra.dip.llm.langchain;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.agents.tools.AgentToolsRegistry;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.kernel.LocalKernelPool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The kernels that serve agents: one local {@code python3} process per agent version, started from
 * {@code agents/agent_kernel.py} with the version's settings (its LLM, prompt and the descriptors of its
 * tools), serving OpenAI-compatible chat completions on a port of this machine. Each query runs the agent
 * through the LLM mesh and the agent tools of this backend, called back with the caller's API ticket.
 */
@Service
public class PythonLLMServerKernelPool extends LocalKernelPool {
    static DKULogger logger = DKULogger.getLogger("dku.agents.kernels");

    /**
     * Sent to each kernel as maxIterations. Because it is part of the settings compared in
     * ensureKernel, changing it makes the next call for each version replace its running kernel.
     */
    static final int MAX_ITERATIONS = 10;

    @Autowired private TransactionService transactionService;
    @Autowired private SavedModelsDAO savedModelsDAO;
    @Autowired private AgentToolsDAO agentToolsDAO;

    /**
     * Holds at most one kernel per agent version. An entry stays after its process dies, until
     * ensureKernel replaces it or shutdownKernels removes it. It is a concurrent map because dumps
     * and shutdowns read and change it without the lock that ensureKernel holds.
     */
    private final Map<KernelDesc, Kernel> kernels = new ConcurrentHashMap<>();
    private final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build();

    /** What a kernel serves: a version of a saved model. */
    public static class KernelDesc {
        private final String projectKey;
        private final String savedModelId;
        private final String savedModelVersionId;

        public KernelDesc(String projectKey, String savedModelId, String savedModelVersionId) {
            this.projectKey = projectKey;
            this.savedModelId = savedModelId;
            this.savedModelVersionId = savedModelVersionId;
        }

        public String getProjectKey() {
            return projectKey;
        }

        public String getSavedModelId() {
            return savedModelId;
        }

        public String getSavedModelVersionId() {
            return savedModelVersionId;
        }

        @Override
        public boolean equals(Object o) {
            // Equal when all three ids are equal, so descriptors built on separate calls find the
            // same map entry. All three must be non-null.
            return o instanceof KernelDesc d && projectKey.equals(d.projectKey) && savedModelId.equals(d.savedModelId)
                    && savedModelVersionId.equals(d.savedModelVersionId);
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, savedModelId, savedModelVersionId);
        }

        @Override
        public String toString() {
            return projectKey + "." + savedModelId + "@" + savedModelVersionId;
        }
    }

    /**
     * url and readyInstant stay null until the kernel prints its port. They are volatile because
     * dump threads read them without the lock. A null url marks a kernel that is still starting or
     * whose start failed.
     */
    private static class Kernel {
        String id;
        Process process;
        Instant startInstant;
        volatile Instant readyInstant;
        volatile String url;
        JsonObject conf;
    }

    /** The URL of the kernel of the agent's active version, woken up if needed. */
    public String getAgentKernelURL(AuthCtx authCtx, String projectKey, String agentSmartId) {
        // The kernel is keyed by the project of the resolved location, which is the one used
        // below, and not necessarily by projectKey.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, agentSmartId);
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsDAO.getMandatoryUnsafe(loc);
        }
        if (!sm.savedModelType.isAgent()) throw new IllegalArgumentException("Saved model " + sm.getFullId() + " is not an agent");
        SavedModel.SavedModelInlineVersion version = sm.getVersion(sm.activeVersion)
                .orElseThrow(() -> new NotFoundException("Agent " + sm.getFullId() + " has no active version"));
        return ensureKernel(authCtx, loc.getProjectKey(), sm, version).url;
    }

    /** Starts the kernel of the agent version unless one runs; returns once it serves. */
    public void wakeUp(DSSAuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion version) {
        ensureKernel(authCtx, projectKey, sm, version);
    }

    /**
     * Synchronized on the pool, so only one kernel starts at a time and two callers cannot start
     * the same version twice. A caller waits while any other start reads its LISTENING line.
     */
    private synchronized Kernel ensureKernel(AuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion version) {
        KernelDesc desc = new KernelDesc(projectKey, sm.id, version.versionId);
        // Built on every call, reading the version and every tool again. Comparing the JSON
        // objects then catches a changed prompt, LLM or tool descriptor.
        JsonObject conf = buildKernelConf(authCtx, projectKey, sm, version);
        Kernel existing = kernels.get(desc);
        // A dead kernel, or an entry left by a failed start with no url, falls through and is
        // replaced, since start overwrites the map entry.
        if (existing != null && existing.process.isAlive() && existing.url != null) {
            if (existing.conf.equals(conf)) return existing;
            // The version's settings changed since the kernel started: a new kernel serves them
            logger.infoV("Settings of agent %s changed, replacing its kernel", desc);
            // destroy asks the old process to end and does not wait for it; the new kernel starts
            // at once under the same key.
            existing.process.destroy();
        }
        try {
            return start(desc, conf);
        } catch (IOException e) {
            throw new IllegalStateException("Could not start the kernel of agent " + desc + ": " + e.getMessage(), e);
        }
    }

    /** The kernel's settings: the agent's LLM and prompt, and its tools as the LLM sees them. */
    private JsonObject buildKernelConf(AuthCtx authCtx, String projectKey, SavedModel sm, SavedModel.SavedModelInlineVersion version) {
        SavedModel.ToolsUsingAgentSettings settings = version.toolsUsingAgentSettings;
        if (settings == null) {
            throw new UnsupportedOperationException("Agents of type " + sm.savedModelType + " cannot run here, only tools-using agents");
        }
        if (StringUtils.isBlank(settings.llmId)) throw new IllegalArgumentException("Agent " + sm.getFullId() + " version " + version.versionId + " has no LLM");
        JsonObject conf = new JsonObject();
        // The kernel calls back to this backend on localhost at the port from dku.backend.port,
        // which is 11200 when unset.
        conf.addProperty("backendURL", "http://localhost:" + ApplicationConfigurator.getParams().getIntParam("dku.backend.port", 11200));
        conf.addProperty("projectKey", projectKey);
        conf.addProperty("agentId", sm.id);
        conf.addProperty("versionId", version.versionId);
        conf.addProperty("llmId", settings.llmId);
        conf.addProperty("prompt", settings.prompt);
        conf.addProperty("maxIterations", MAX_ITERATIONS);
        JsonArray tools = new JsonArray();
        // Tools keep the order of the version's list. Each is read in its own short read
        // transaction and turned into the name, description and input schema the LLM is given.
        for (String toolRef : settings.tools) {
            AgentTool tool;
            try (Transaction t = transactionService.beginRead()) {
                tool = agentToolsDAO.getMandatory(AnyLoc.resolveSmart(projectKey, toolRef));
            }
            AgentToolMeta.ToolDescriptor d = AgentToolsRegistry.getMeta(tool.type).getResultingDescriptor(authCtx, projectKey, tool);
            JsonObject jt = new JsonObject();
            jt.addProperty("ref", toolRef);
            jt.addProperty("name", d.name);
            jt.addProperty("description", d.description);
            jt.add("parameters", d.inputSchema);
            tools.add(jt);
        }
        conf.add("tools", tools);
        return conf;
    }

    private Kernel start(KernelDesc desc, JsonObject conf) throws IOException {
        // All versions of an agent share this directory under the base folder, each with its own
        // log file named by version id.
        File dir = new File(DKUApp.getBaseFolderF(), "run/agent-kernels/" + desc.getProjectKey() + "/" + desc.getSavedModelId());
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create " + dir);
        String script;
        try (InputStream in = PythonLLMServerKernelPool.class.getResourceAsStream("/agents/agent_kernel.py")) {
            script = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Kernel k = new Kernel();
        // The start time in milliseconds keeps ids distinct across restarts of the same version,
        // giving PROJ.agent1@v3- followed by the millis.
        k.id = desc + "-" + System.currentTimeMillis();
        k.startInstant = Instant.now();
        k.conf = conf;
        // Stderr is appended to the version's log, while stdout stays piped so the LISTENING line
        // can be read below.
        k.process = new ProcessBuilder("python3", "-c", script).directory(dir)
                .redirectError(ProcessBuilder.Redirect.appendTo(new File(dir, desc.getSavedModelVersionId() + ".log"))).start();
        // Stored before the kernel is ready, so a dump taken meanwhile lists it as STARTING.
        kernels.put(desc, k);
        registerKernel(k.id, k.process);
        logger.infoV("Starting kernel of agent %s (pid %d)", desc, k.process.pid());
        // The settings go as the first line of its stdin, which stays open: the kernel ends when it closes
        OutputStream os = k.process.getOutputStream();
        os.write((JSON.json(conf) + "\n").getBytes(StandardCharsets.UTF_8));
        os.flush();
        BufferedReader out = new BufferedReader(new InputStreamReader(k.process.getInputStream(), StandardCharsets.UTF_8));
        // Blocks with no timeout until the kernel prints its first line or closes stdout, and the
        // pool's lock is held meanwhile.
        String line = out.readLine();
        if (line == null || !line.startsWith("LISTENING ")) {
            // The failed kernel's entry stays in the map with no url and a dead process, so dumps
            // show it as DEAD until it is replaced or shut down.
            k.process.destroyForcibly();
            throw new IOException("the kernel ended before serving, see " + new File(dir, desc.getSavedModelVersionId() + ".log"));
        }
        k.url = "http://localhost:" + line.substring("LISTENING ".length()).trim() + "/v1";
        k.readyInstant = Instant.now();
        return k;
    }

    /**
     * Stops the kernels of the agent version (all versions when null): at once when forced, else once
     * their running requests end.
     */
    public void shutdownKernels(String projectKey, String savedModelId, String versionId, boolean force) {
        // Entries of other projects or agents, and of other versions when versionId is given, are
        // kept. Each matching kernel is stopped and waited for in turn, up to 5 seconds when
        // forced and 30 otherwise. It is removed even if it has not ended by then.
        kernels.entrySet().removeIf(e -> {
            KernelDesc d = e.getKey();
            if (!d.projectKey.equals(projectKey) || !d.savedModelId.equals(savedModelId)
                    || (versionId != null && !d.savedModelVersionId.equals(versionId))) {
                return false;
            }
            logger.infoV("Shutting down kernel of agent %s%s", d, force ? " (forced)" : "");
            if (force) e.getValue().process.destroyForcibly(); else e.getValue().process.destroy();
            try {
                e.getValue().process.waitFor(force ? 5 : 30, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
            }
            return true;
        });
    }

    /** Every kernel the pool knows, with what it serves, its state and its request counters. */
    public PoolDump getKernelDump() {
        PoolDump ret = new PoolDump();
        kernels.forEach((desc, k) -> {
            KernelDump d = new KernelDump();
            d.kernelId = k.id;
            d.pid = k.process.pid();
            d.alive = k.process.isAlive();
            d.startTime = k.startInstant.toEpochMilli();
            d.startInstant = k.startInstant;
            d.readyInstant = k.readyInstant;
            d.kernelDesc = desc;
            // DEAD when the process has ended, even if it once served; STARTING while no port has
            // been read; READY otherwise.
            d.state = !d.alive ? KernelState.DEAD : k.url == null ? KernelState.STARTING : KernelState.READY;
            // Only ready kernels are asked for counters, one after another, each request allowed
            // up to five seconds.
            if (d.state == KernelState.READY) fillStats(k, d);
            ret.kernels.add(d);
        });
        ret.kernelsCount = ret.kernels.size();
        ret.runningRequests = (int) ret.kernels.stream().mapToLong(d -> d.nbActiveRequests).sum();
        return ret;
    }

    private void fillStats(Kernel k, KernelDump d) {
        try {
            HttpResponse<String> r = httpClient.send(HttpRequest.newBuilder(URI.create(k.url.replaceAll("/v1$", "/stats")))
                    .timeout(Duration.ofSeconds(5)).GET().build(), HttpResponse.BodyHandlers.ofString());
            JsonObject stats = JSON.parse(r.body(), JsonObject.class);
            // A missing field, or a body that is not the expected JSON, raises a RuntimeException,
            // which is logged. Counters set before it keep their values.
            d.nbActiveRequests = stats.get("active").getAsLong();
            d.nbSuccessfulRequests = stats.get("successful").getAsInt();
            d.nbFailedRequests = stats.get("failed").getAsInt();
            d.nbCancelledRequests = stats.get("cancelled").getAsInt();
        } catch (IOException | RuntimeException e) {
            logger.warn("Cannot read the request counters of kernel " + k.id + ": " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
