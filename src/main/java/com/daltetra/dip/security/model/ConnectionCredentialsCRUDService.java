/*
 * Builds the OAuth2 callback URL from the instance's external URL.
 */
package com.daltetra.dip.security.model;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.utils.ErrorContext;

/**
 * The per-user credentials of connections; here, where their OAuth2 sign-ins come back to.
 */
@Service
public class ConnectionCredentialsCRUDService {
    static final String CALLBACK_PATH = "/dip-oauth2-callback";

    /** The OAuth2 redirect endpoint under the instance's external URL, as the browser reaches it. */
    public String buildCallbackEndpoint(String dssExternalURL) {
        // Accepts only http or https with something after the scheme; a blank or other URL fails
        // through ErrorContext.iaef.
        if (StringUtils.isBlank(dssExternalURL) || !dssExternalURL.matches("https?://.+")) {
            throw ErrorContext.iaef("Not an HTTP URL: %s", dssExternalURL);
        }
        return StringUtils.removeEnd(dssExternalURL, "/") + CALLBACK_PATH;
    }
}
