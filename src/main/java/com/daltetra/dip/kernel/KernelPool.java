package com.daltetra.dip.kernel;

import java.util.ArrayList;
import java.util.List;

/**
 * A pool of local kernel processes (Python processes the backend starts and talks to).
 */
public interface KernelPool {
    /** Why a kernel stopped. */
    enum DeathReason { USER_REQUEST, IDLE, CRASH, BACKEND_SHUTDOWN, DEBUG }

    /** The state of a pool: its kernels (listed when a full dump is asked) and the requests running on them. */
    class PoolDump {
        public int kernelsCount;
        public int runningRequests;
        public List<KernelDump> kernels = new ArrayList<>();
    }

    class KernelDump {
        public String kernelId;
        public Long pid;
        public boolean alive;
        public long startTime;
    }
}
