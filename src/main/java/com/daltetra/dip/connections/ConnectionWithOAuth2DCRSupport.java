/*
 * Declares one operation that registers the connection as an OAuth2 client for the given redirect
 * URL and returns the registration info.
 */
package com.daltetra.dip.connections;

import java.io.IOException;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.OAuth2DCRHelper;

/**
 * A connection that can register itself as an OAuth2 client of its service (dynamic client
 * registration).
 */
public interface ConnectionWithOAuth2DCRSupport {
    OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String redirectURL) throws IOException;
}
