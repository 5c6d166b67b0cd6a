/*
 * Identifies a webapp backend by project key and webapp id; both are fixed at construction, and
 * the class has no behaviour of its own.
 */
package com.daltetra.dip.webapps.backend;

/**
 * The running backend of a project's webapp; API tickets issued to it carry it as payload.
 */
public class WebAppBackendRunner {
    public final String projectKey;
    public final String webAppId;

    public WebAppBackendRunner(String projectKey, String webAppId) {
        this.projectKey = projectKey;
        this.webAppId = webAppId;
    }
}
