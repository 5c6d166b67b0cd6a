package com.daltetra.dip.kernel;

/**
 * A pool of local kernel processes (Python processes the backend starts and talks to).
 */
public interface KernelPool {
    /** Why a kernel stopped. */
    enum DeathReason { USER_REQUEST, IDLE, CRASH, BACKEND_SHUTDOWN }
}
