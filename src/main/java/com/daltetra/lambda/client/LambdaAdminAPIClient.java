/*
 * Calls an API node's admin endpoints through the JSON helpers inherited from APIKeyAuthAPIClient.
 * The constructor passes the base URL, key, certificate and timeout settings to the parent
 * unchanged. Each method makes one request under /admin/api/services, and any failure surfaces as
 * IOException.
 */
package com.daltetra.lambda.client;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLContext;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.lambda.model.serverconfig.ServiceSummaryState;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The admin API of an API node ({@code /admin/api/...}), with an admin key of the node.
 */
public class LambdaAdminAPIClient extends APIKeyAuthAPIClient {
    public LambdaAdminAPIClient(String baseURL, String apiKey, boolean noCheckCertificates, SSLContext sslContext, int connectTimeoutMs, int socketTimeoutMs) {
        super(baseURL, apiKey, noCheckCertificates, sslContext, connectTimeoutMs, socketTimeoutMs);
    }

    public List<ServiceSummaryState> listServices() throws IOException {
        // The anonymous TypeToken subclass keeps the generic List<ServiceSummaryState> type for
        // the JSON reader, which a plain class literal would lose.
        return getToJSON("/admin/api/services", new TypeToken<List<ServiceSummaryState>>() {}.getType());
    }

    /** Creates an empty service; fails if it exists, unless ignoreIfExists. */
    public void createService(String serviceId, boolean ignoreIfExists) throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("serviceId", serviceId);
        req.addProperty("ignoreIfExists", ignoreIfExists);
        // Void.class means no response body is read.
        postObject("/admin/api/services", Void.class, req);
    }

    public void deleteService(String serviceId) throws IOException {
        delete("/admin/api/services/" + serviceId);
    }

    /** Makes the newest imported generation of the service the one that answers. */
    public void switchToNewest(String serviceId) throws IOException {
        // The body is an empty JSON object.
        postObject("/admin/api/services/" + serviceId + "/actions/switchToNewest", Void.class, new JsonObject());
    }
}
