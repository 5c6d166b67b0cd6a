/*
 * Declares one operation, run for a caller, that fills a connection's OAuth2 settings by
 * discovery. It may fail on I/O or on a malformed URI.
 */
package com.daltetra.dip.connections;

import java.io.IOException;
import java.net.URISyntaxException;

import com.daltetra.dip.security.AuthCtx;

/**
 * A connection that can find the OAuth2 endpoints of its service from the service's authorization
 * server metadata, and fill its settings with them.
 */
public interface ConnectionWithOAuth2ConfigDiscoverySupport {
    void discoverOAuthConfig(AuthCtx authCtx) throws IOException, URISyntaxException;
}
