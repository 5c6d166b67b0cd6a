/*
 * Tracks kernel processes and request futures in two concurrent maps keyed by id, so registration,
 * dumps and kills may run on different threads. A dump always reads both maps for its counts, and
 * adds each kernel's pid, liveness and start time only on a full dump. The kill methods remove
 * entries from the maps as they go, so a later dump no longer lists what was killed.
 */
package com.daltetra.dip.kernel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import com.daltetra.dip.utils.DKULogger;

/**
 * A pool of local kernel processes and of the requests running on them. Kernels and requests are
 * registered by the area that starts them; a pool nothing has started lists none.
 */
public abstract class LocalKernelPool implements KernelPool {
    private static final DKULogger logger = DKULogger.getLogger("dku.kernels");

    /**
     * Pairs a process with the wall-clock time, in milliseconds, at which it was registered.
     */
    private static class Kernel {
        Process process;
        long startTime;
    }

    private final Map<String, Kernel> kernels = new ConcurrentHashMap<>();
    private final Map<String, Future<?>> requests = new ConcurrentHashMap<>();

    public void registerKernel(String kernelId, Process process) {
        Kernel k = new Kernel();
        k.process = process;
        k.startTime = System.currentTimeMillis();
        // Registering an id that is already in the map replaces its entry, and the older process
        // is no longer tracked.
        kernels.put(kernelId, k);
    }

    public void registerRequest(String requestId, Future<?> request) {
        requests.put(requestId, request);
    }

    public void unregisterRequest(String requestId) {
        requests.remove(requestId);
    }

    public PoolDump dump(boolean full) {
        PoolDump ret = new PoolDump();
        ret.kernelsCount = kernels.size();
        // Counts only futures that are not yet done, so finished ones that are still registered
        // are left out: three registered futures with one completed give 2.
        ret.runningRequests = (int) requests.values().stream().filter(f -> !f.isDone()).count();
        if (full) {
            kernels.forEach((id, k) -> {
                KernelDump d = new KernelDump();
                d.kernelId = id;
                // The other KernelDump fields (state, counters, instants) stay at their defaults
                // here.
                d.pid = k.process.pid();
                d.alive = k.process.isAlive();
                d.startTime = k.startTime;
                ret.kernels.add(d);
            });
        }
        return ret;
    }

    public void killAllKernels(DeathReason reason) {
        for (String id : kernels.keySet()) {
            // remove returns null when another thread took the entry first, so each kernel is
            // killed once even if two kills run at the same time.
            Kernel k = kernels.remove(id);
            if (k == null) continue;
            logger.infoV("Killing kernel %s of %s (%s)", id, getClass().getSimpleName(), reason);
            k.process.destroyForcibly();
        }
    }

    public void killAllRequests() {
        for (String id : requests.keySet()) {
            // Removes the entry before cancelling, and allows the cancel to interrupt the running
            // task.
            Future<?> f = requests.remove(id);
            if (f != null) f.cancel(true);
        }
    }
}
