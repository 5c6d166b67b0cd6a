/*
 * Holds registered kernels in a map keyed by kernel id. register attaches the live process and log
 * file, which the status, metric and dump methods read on each call and which are never
 * serialized. The kill methods forcibly end a kernel's process and drop its entry, and lookups of
 * an unknown id end in NotFoundException.
 */
package com.daltetra.dip.llm.local;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.SmartLogTail;

/**
 * The local kernel processes that run the models of Hugging Face local connections: their status,
 * logs and metrics, and killing them. Kernels are registered when a model is first served; none runs
 * until then (no model serving starts them on this instance yet).
 */
@Service
public class HuggingFaceKernelPool implements KernelPool {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.hf.kernels");
    private static final int LOG_TAIL_LINES = 500;

    /** A running kernel: its process, log file and the model it serves. */
    public static class HFKernel {
        public String kernelId;
        public String connectionName;
        public String modelId;
        public long startTime;
        /**
         * transient keeps the process and log file out of serialized forms of the kernel.
         */
        transient Process process;
        transient File logFile;
    }

    public static class HFKernelStatus {
        public String kernelId;
        public String modelId;
        public long startTime;
        public boolean alive;
        public Long pid;
    }

    public static class HFStatusDump {
        public String connectionName;
        public List<HFKernelStatus> kernels = new ArrayList<>();
    }

    /**
     * Registering a kernel under an id already present replaces the earlier entry.
     */
    private final Map<String, HFKernel> kernels = new ConcurrentHashMap<>();

    /** Adds a started kernel to the pool. */
    public void register(HFKernel kernel, Process process, File logFile) {
        kernel.process = process;
        kernel.logFile = logFile;
        kernels.put(kernel.kernelId, kernel);
    }

    /** The kernels of the connection; none is a valid answer. */
    public HFStatusDump dumpConnection(String connectionName) {
        HFStatusDump ret = new HFStatusDump();
        ret.connectionName = connectionName;
        for (HFKernel k : kernels.values()) {
            if (!k.connectionName.equals(connectionName)) continue;
            HFKernelStatus s = new HFKernelStatus();
            s.kernelId = k.kernelId;
            s.modelId = k.modelId;
            s.startTime = k.startTime;
            // A kernel registered without a process reads as not alive, with a null pid.
            s.alive = k.process != null && k.process.isAlive();
            s.pid = k.process == null ? null : k.process.pid();
            ret.kernels.add(s);
        }
        return ret;
    }

    /** The last lines of the kernel's log; 404 for a kernel not in the pool. */
    public SmartLogTail getKernelLogs(String kernelId) throws IOException {
        HFKernel k = getMandatory(kernelId);
        SmartLogTail ret = new SmartLogTail();
        if (k.logFile != null && k.logFile.isFile()) {
            List<String> lines = Files.readAllLines(k.logFile.toPath(), StandardCharsets.UTF_8);
            ret.truncated = lines.size() > LOG_TAIL_LINES;
            ret.lines = new ArrayList<>(lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size()));
        }
        return ret;
    }

    /** Uptime and liveness of the kernels (all when none are named). */
    public Map<String, Map<String, Object>> getMetrics(List<String> kernelIds) {
        Map<String, Map<String, Object>> ret = new LinkedHashMap<>();
        for (HFKernel k : kernels.values()) {
            // A null or empty list means all kernels, and ids not in the pool are skipped without
            // error.
            if (kernelIds != null && !kernelIds.isEmpty() && !kernelIds.contains(k.kernelId)) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            // A kernel whose startTime is 60000 ms in the past reports 60000.
            m.put("uptimeMs", System.currentTimeMillis() - k.startTime);
            m.put("alive", k.process != null && k.process.isAlive());
            ret.put(k.kernelId, m);
        }
        return ret;
    }

    /** Kills the kernel's process and drops it from the pool; 404 for a kernel not in the pool. */
    public void killKernel(String kernelId, DeathReason reason) {
        HFKernel k = getMandatory(kernelId);
        logger.infoV("Killing Hugging Face kernel %s (%s)", kernelId, reason);
        // destroyForcibly does not wait for the process to end, and the entry is dropped right
        // away.
        if (k.process != null) k.process.destroyForcibly();
        kernels.remove(kernelId);
    }

    /** The pool's kernels (each listed only in a full dump); these kernels run no request of their own. */
    public PoolDump dump(boolean full) {
        PoolDump ret = new PoolDump();
        // The count is given in both modes, and each KernelDump entry carries only id, pid,
        // liveness and start time.
        ret.kernelsCount = kernels.size();
        if (full) {
            for (HFKernel k : kernels.values()) {
                KernelDump d = new KernelDump();
                d.kernelId = k.kernelId;
                d.pid = k.process == null ? null : k.process.pid();
                d.alive = k.process != null && k.process.isAlive();
                d.startTime = k.startTime;
                ret.kernels.add(d);
            }
        }
        return ret;
    }

    public void killAllKernels(DeathReason reason) {
        // Iterates over a copy of the ids because killKernel removes entries from the map.
        for (String kernelId : new ArrayList<>(kernels.keySet())) killKernel(kernelId, reason);
    }

    /** Requests are answered by the kernels themselves: none is held here to kill. */
    public void killAllRequests() {
    }

    private HFKernel getMandatory(String kernelId) {
        HFKernel k = kernels.get(kernelId);
        if (k == null) throw new NotFoundException("No Hugging Face kernel " + kernelId);
        return k;
    }
}
