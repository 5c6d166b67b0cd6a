/*
 * Describes a pool of kernel processes and the snapshot it reports. A PoolDump carries the counts
 * and, on a full dump, one KernelDump per kernel. The file also defines the reasons a kernel can
 * die and the states it moves through.
 */
package com.daltetra.dip.kernel;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A pool of local kernel processes (Python processes the backend starts and talks to).
 */
public interface KernelPool {
    /** Why a kernel stopped. */
    enum DeathReason { USER_REQUEST, IDLE, CRASH, BACKEND_SHUTDOWN, DEBUG }

    /** Where a kernel is in its life: started and not serving yet, serving, or ended. */
    enum KernelState { STARTING, READY, DEAD }

    /** The state of a pool: its kernels (listed when a full dump is asked) and the requests running on them. */
    class PoolDump {
        public int kernelsCount;
        public int runningRequests;
        /**
         * Starts empty, and stays empty when a dump is asked without full detail.
         */
        public List<KernelDump> kernels = new ArrayList<>();

        /**
         * Returns a stream over the current kernel list.
         */
        public Stream<KernelDump> streamKernels() {
            return kernels.stream();
        }
    }

    class KernelDump {
        public String kernelId;
        public Long pid;
        public boolean alive;
        public long startTime;
        /** Set by the pools that tell what each kernel serves, its state and its requests. */
        public KernelState state;
        public Object kernelDesc;
        /**
         * Marked transient, so Java serialization, and Gson by default, skip these two instants.
         */
        public transient Instant startInstant;
        public transient Instant readyInstant;
        /**
         * Counters of the requests on this kernel by outcome; pools that don't track requests
         * leave them at zero.
         */
        public long nbActiveRequests;
        public int nbCancelledRequests;
        public int nbFailedRequests;
        public int nbSuccessfulRequests;
    }
}
