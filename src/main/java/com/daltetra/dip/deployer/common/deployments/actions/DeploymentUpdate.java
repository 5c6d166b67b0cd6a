/*
 * Holds the summary of one recorded update as the history answers it; Head is the smaller view
 * used in lists, and FullDeploymentUpdate adds the report and settings.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * One update of a deployment, as its history keeps it.
 */
public class DeploymentUpdate {
    public long timestamp;
    public String deploymentId;
    public String requester;
    public String publishedItemId;
    public List<String> versions = new ArrayList<>();
    public boolean error;
    public String outcome;

    /** The head of an update, as the history lists it. */
    public static class Head {
        public long timestamp;
        public String requester;
        public String outcome;

        /**
         * Copies only the fields the history list shows.
         */
        public Head(DeploymentUpdate u) {
            this.timestamp = u.timestamp;
            this.requester = u.requester;
            this.outcome = u.outcome;
        }
    }
}
