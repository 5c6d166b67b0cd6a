package com.daltetra.dip.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Locks of the backend known by name: whoever acquires a name waits for its holder to release it.
 */
public class NamedLock {
    private static final Map<String, ReentrantLock> locks = new ConcurrentHashMap<>();

    public static AutoCloseableLock acquire(String name) {
        ReentrantLock lock = locks.computeIfAbsent(name, n -> new ReentrantLock());
        lock.lock();
        return lock::unlock;
    }
}
