package com.daltetra.dip.projects.importexport;

import org.springframework.stereotype.Service;

import com.daltetra.dip.transactions.TransactionContext;

/**
 * Bundles on an automation node. The bundle activated in a project is recorded as
 * {@code config/projects/<KEY>/active-bundle-state.json}.
 */
@Service
public class AutomationBundlesService {
    public static class ActiveBundleState {
        public String bundleId;
        public long activatedOn;
        public String activatedBy;
    }

    /** The bundle active in the project, read in the thread's transaction; null if none was activated. */
    public ActiveBundleState getActiveBundleStateOrNull(String projectKey) {
        return TransactionContext.retrieve().readObjectUnsafe("projects/" + projectKey + "/active-bundle-state.json", ActiveBundleState.class);
    }
}
