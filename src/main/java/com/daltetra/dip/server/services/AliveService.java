/*
 * Keeps one flag for the whole instance and a set of project keys taken out. A project's answer
 * combines both, so setting the instance not alive makes every project not alive without changing
 * the set, and setAlive brings back each project's own setting.
 */
package com.daltetra.dip.server.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

/**
 * Whether the instance, and each project, answers liveness probes as alive. An admin can take the
 * instance or a project out (for instance before a maintenance) and put it back; the state lives
 * as long as the process.
 */
@Service
public class AliveService {
    /**
     * volatile so a change made by one thread is seen by probes answered on other threads.
     */
    private volatile boolean alive = true;
    /**
     * A concurrent set, so projects can be added and removed while probes read it; adding or
     * removing a key twice has no further effect.
     */
    private final Set<String> notAliveProjects = ConcurrentHashMap.newKeySet();

    public static class AlivenessStatus {
        public boolean alive;
        public String projectKey;

        AlivenessStatus(boolean alive, String projectKey) {
            this.alive = alive;
            this.projectKey = projectKey;
        }
    }

    public AlivenessStatus isAlive() {
        // A null projectKey marks an answer about the whole instance.
        return new AlivenessStatus(alive, null);
    }

    /** A project is alive when the instance is and the project was not set not alive. */
    public AlivenessStatus isProjectAlive(String projectKey) {
        return new AlivenessStatus(alive && !notAliveProjects.contains(projectKey), projectKey);
    }

    public void setAlive() {
        alive = true;
    }

    public void setNotAlive() {
        alive = false;
    }

    public void setProjectAlive(String projectKey) {
        notAliveProjects.remove(projectKey);
    }

    public void setProjectNotAlive(String projectKey) {
        notAliveProjects.add(projectKey);
    }
}
