/*
 * Remote MCP server connection that can set up its own OAuth2 sign-in. discoverOAuthConfig reads
 * the server's authorization metadata for its URL and stores the endpoints and scopes in oauth2.
 * registerOAuth2Client then sends a dynamic client registration to the stored registration
 * endpoint for a given redirect URL and returns the server's answer. The two must run in that
 * order: registration fails until discovery has filled the registration endpoint.
 */
package com.daltetra.dip.connections;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.OAuth2DCRHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * A connection to a remote MCP server, at the URL of its settings; it may sign in through OAuth2, its
 * endpoints found from the server's authorization metadata, its client registered dynamically.
 */
public class RemoteMCPConnection extends RemoteServiceConnection implements ConnectionWithOAuth2ConfigDiscoverySupport, ConnectionWithOAuth2DCRSupport {
    static final String TYPE = "RemoteMCP";

    public static class OAuth2Params {
        public String issuer;
        public String authorizationEndpoint;
        public String tokenEndpoint;
        public String registrationEndpoint;
        public List<String> scopes;
        public String clientId;
        public String clientSecret;
    }

    /**
     * Discovery overwrites the endpoints and may replace the scopes; it never touches clientId or
     * clientSecret.
     */
    public OAuth2Params oauth2 = new OAuth2Params();

    public RemoteMCPConnection() {
        super(TYPE);
    }

    @Override
    public void discoverOAuthConfig(AuthCtx authCtx) throws IOException, URISyntaxException {
        // OAuth2DCRHelper locates and reads the metadata from the server URL, so params.url must
        // be set.
        JsonObject md = OAuth2DCRHelper.discover(params.url);
        // Recreated when null, such as when the JSON held no oauth2 object.
        if (oauth2 == null) oauth2 = new OAuth2Params();
        // Each field is overwritten, so an endpoint missing from the metadata becomes null instead
        // of keeping its old value.
        oauth2.issuer = string(md, "issuer");
        oauth2.authorizationEndpoint = string(md, "authorization_endpoint");
        oauth2.tokenEndpoint = string(md, "token_endpoint");
        oauth2.registrationEndpoint = string(md, "registration_endpoint");
        // Scopes are replaced only when the server lists them; otherwise earlier scopes stay.
        if (md.has("scopes_supported")) {
            oauth2.scopes = new java.util.ArrayList<>();
            md.getAsJsonArray("scopes_supported").forEach(e -> oauth2.scopes.add(e.getAsString()));
        }
    }

    @Override
    public OAuth2DCRHelper.OAuth2DCRInfo registerOAuth2Client(AuthCtx authCtx, String redirectURL) throws IOException {
        // A null oauth2 or blank endpoint fails before any request is sent.
        if (oauth2 == null || StringUtils.isBlank(oauth2.registrationEndpoint)) {
            throw new IllegalArgumentException("Connection " + name + " has no registration endpoint: discover its OAuth config first");
        }
        JsonObject metadata = new JsonObject();
        // The client name carries the connection name, for example DSS connection my-mcp.
        metadata.addProperty("client_name", "DSS connection " + name);
        JsonArray redirects = new JsonArray();
        redirects.add(redirectURL);
        metadata.add("redirect_uris", redirects);
        JsonArray grants = new JsonArray();
        // Asks for authorization codes plus refresh tokens, so access can be renewed without a new
        // sign-in.
        grants.add("authorization_code");
        grants.add("refresh_token");
        metadata.add("grant_types", grants);
        JsonArray responseTypes = new JsonArray();
        responseTypes.add("code");
        metadata.add("response_types", responseTypes);
        // Declares the client will authenticate at the token endpoint with HTTP Basic using its id
        // and secret.
        metadata.addProperty("token_endpoint_auth_method", "client_secret_basic");
        // Scopes go space-separated, as OAuth expects: [read, write] becomes read write; with no
        // discovered scopes, none are asked for.
        if (oauth2.scopes != null) metadata.addProperty("scope", String.join(" ", oauth2.scopes));
        // The registration result is returned as is; nothing is stored on this connection here.
        return OAuth2DCRHelper.register(oauth2.registrationEndpoint, metadata);
    }

    private static String string(JsonObject o, String key) {
        // Missing keys and explicit JSON nulls both give null rather than an exception from Gson.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }
}
