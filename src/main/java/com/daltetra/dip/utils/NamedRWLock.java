/*
 * Hands out one reentrant read-write lock per name from a concurrent map; a lock is created on
 * first use and never removed, and callers take the read or write side themselves.
 */
package com.daltetra.dip.utils;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Read-write locks of the backend known by name; readers share a name, a writer holds it alone.
 */
public class NamedRWLock {
    private static final Map<String, OwnedRWLock> locks = new ConcurrentHashMap<>();

    private static class OwnedRWLock extends ReentrantReadWriteLock {
        /**
         * Exposes the protected getOwner, which reports only the holder of the write lock.
         */
        Thread owner() {
            return getOwner();
        }
    }

    /** The writer holding a named lock (null if none), its readers and the threads waiting for it. */
    public static class RWLockInfo {
        public Thread owner;
        public int readLockCount;
        public int queueLength;
    }

    public static ReentrantReadWriteLock get(String name) {
        return locks.computeIfAbsent(name, n -> new OwnedRWLock());
    }

    /** Every lock used once, by name. */
    public static Map<String, RWLockInfo> dumpAcquiredLocksInfo() {
        Map<String, RWLockInfo> ret = new TreeMap<>();
        locks.forEach((name, lock) -> {
            RWLockInfo info = new RWLockInfo();
            info.owner = lock.owner();
            // Counts read holds, not threads, so a reader that reentered twice counts twice;
            // getQueueLength is an estimate of the threads waiting.
            info.readLockCount = lock.getReadLockCount();
            info.queueLength = lock.getQueueLength();
            ret.put(name, info);
        });
        return ret;
    }
}
