/*
 * Keeps one reentrant lock per name in a concurrent map; a lock is created on first acquire and
 * never removed, so the dump lists every name ever used.
 */
package com.daltetra.dip.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks of the backend known by name: whoever acquires a name waits for its holder to release it.
 */
public class NamedLock {
    private static final Map<String, OwnedLock> locks = new ConcurrentHashMap<>();

    private static class OwnedLock extends ReentrantLock {
        /**
         * Exposes ReentrantLock's protected getOwner, which is null while the lock is free.
         */
        Thread owner() {
            return getOwner();
        }
    }

    /** Whether a named lock is held, and by which thread. */
    public static class LockInfo {
        public boolean isLocked;
        public Thread owner;
    }

    public static AutoCloseableLock acquire(String name) {
        // computeIfAbsent makes concurrent first acquirers of a name share one lock; the returned
        // handle unlocks it, and the locking thread must release it once per acquire.
        ReentrantLock lock = locks.computeIfAbsent(name, n -> new OwnedLock());
        lock.lock();
        return lock::unlock;
    }

    /** Every lock acquired once, by name, held or free. */
    public static Map<String, LockInfo> dumpAcquiredLocksInfo() {
        Map<String, LockInfo> ret = new TreeMap<>();
        locks.forEach((name, lock) -> {
            LockInfo info = new LockInfo();
            info.isLocked = lock.isLocked();
            info.owner = lock.owner();
            ret.put(name, info);
        });
        return ret;
    }
}
