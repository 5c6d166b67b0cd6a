/*
 * Runs the public API's authentication endpoints end to end against a backend that BackendHarness
 * starts once. Requests go out in one of two ways: through the harness's call helper with a
 * personal API key, or through withTicket, which sends a raw HTTP request carrying an API ticket
 * that ticketFor mints in-process. The tests cover the info endpoint with and without secrets,
 * resolving an identity from forwarded browser headers, exchanging those headers for a ticket when
 * holding a code studio ticket, and creating personal keys. Each test creates its own user, so no
 * user state is shared between tests.
 */
package com.daltetra.dip.server.api.auth;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PublicAPIAuthCtxControllerTest {
    /**
     * Runs once before any test; the bean lookups in ticketFor and every HTTP call rely on the
     * backend it starts.
     */
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    /** A ticket issued to a code studio of the user, as its process would hold it. */
    static String ticketFor(String login, Object payload) {
        // The user lookup and the ticket creation run inside a read transaction, which the try
        // block closes once the secret has been returned.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            // forUserLogin builds the auth context of that user, so the ticket acts as that user;
            // the payload is the object the ticket is bound to, such as a CodeStudioObject.
            DSSAuthCtx ctx = DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull(login));
            // Only the secret string is kept, because that is what a client sends in the
            // x-dku-apiticket header.
            return SpringUtils.getBean(APITicketService.class).createTicket(ctx, "test", payload).getSecret();
        }
    }

    /**
     * Authenticates with a ticket header instead of a key and returns the raw response, so tests
     * can check both the status and the body; a null body is sent as an empty body, which the GET
     * calls use.
     */
    static HttpResponse<String> withTicket(String method, String path, String ticket, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BackendHarness.baseUrl() + path)).header("x-dku-apiticket", ticket)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void authInfoWithPersonalKey() throws Exception {
        String key = BackendHarness.createUserWithKey("auth-secretive");
        // Storing a named secret on the user gives the info endpoint something that only
        // withSecrets=true may reveal.
        assertEquals(200, call("PUT", "/publicapi/current-user", key, "{\"login\":\"auth-secretive\",\"secrets\":[{\"name\":\"tok\",\"value\":\"s3cret\"}]}").status());
        JsonObject info = call("GET", "/publicapi/auth/info", key, null).json();
        assertEquals("auth-secretive", info.get("associatedDSSUser").getAsString());
        assertEquals("USER", info.get("authSource").getAsString());
        // Without withSecrets the field is absent altogether rather than empty.
        assertFalse(info.has("secrets"));
        // A stored name/value pair comes back as a key/value pair.
        JsonObject secret = call("GET", "/publicapi/auth/info?withSecrets=true", key, null).json().getAsJsonArray("secrets").get(0).getAsJsonObject();
        assertEquals("tok", secret.get("key").getAsString());
        assertEquals("s3cret", secret.get("value").getAsString());
        // Secrets go only to their owner: the admin's own info has none, and the admin's view of
        // the user does not contain the stored value.
        assertFalse(call("GET", "/publicapi/auth/info?withSecrets=true", adminKey(), null).json().has("secrets"));
        assertFalse(call("GET", "/publicapi/admin/users/auth-secretive", adminKey(), null).body().contains("s3cret"));
    }

    @Test
    void infoFromBrowserHeaders() throws Exception {
        String key = BackendHarness.createUserWithKey("auth-browsing");
        // The admin key makes the call, and the body carries the forwarded browser headers; the
        // identity returned is that of the bearer key inside those headers, not the caller's.
        JsonObject info = call("POST", "/publicapi/auth/info-from-browser-headers", adminKey(), "{\"Authorization\":\"Bearer " + key + "\"}").json();
        assertEquals("auth-browsing", info.get("authIdentifier").getAsString());
        // A bearer value that is no known key gives 403, and so do headers that carry no
        // credential.
        assertEquals(403, call("POST", "/publicapi/auth/info-from-browser-headers", adminKey(), "{\"Authorization\":\"Bearer nokey\"}").status());
        assertEquals(403, call("POST", "/publicapi/auth/info-from-browser-headers", adminKey(), "{\"Cookie\":\"a=1\"}").status());
    }

    @Test
    void ticketFromHeadersUsedAsApiTicket() throws Exception {
        String key = BackendHarness.createUserWithKey("auth-viewer");
        // The studio ticket belongs to admin and has a CodeStudioObject payload, which is the case
        // the exchange accepts.
        String studioTicket = ticketFor("admin", new CodeStudioObject());
        // The forwarded header name is lowercase here, and the exchange still succeeds.
        HttpResponse<String> r = withTicket("POST", "/publicapi/auth/ticket-from-browser-headers", studioTicket, "{\"authorization\":\"Bearer " + key + "\"}");
        assertEquals(200, r.statusCode(), r.body());
        // The body is a JSON string that holds the new ticket.
        String proxied = JsonParser.parseString(r.body()).getAsString();
        // A second exchange with the same inputs must yield the same ticket.
        assertEquals(proxied, JsonParser.parseString(withTicket("POST", "/publicapi/auth/ticket-from-browser-headers", studioTicket,
                "{\"authorization\":\"Bearer " + key + "\"}").body()).getAsString());
        // The exchanged ticket acts as the browser's user, auth-viewer, not as admin, who owns the
        // studio.
        HttpResponse<String> me = withTicket("GET", "/publicapi/current-user", proxied, null);
        assertEquals("auth-viewer", JsonParser.parseString(me.body()).getAsJsonObject().get("login").getAsString());
        // A forwarded x-dku-apiticket header is resolved back to the ticket's user in the same way
        // as a bearer key.
        JsonObject info = JsonParser.parseString(withTicket("POST", "/publicapi/auth/info-from-browser-headers", studioTicket,
                "{\"x-dku-apiticket\":\"" + proxied + "\"}").body()).getAsJsonObject();
        assertEquals("auth-viewer", info.get("associatedDSSUser").getAsString());
        assertEquals(403, withTicket("GET", "/publicapi/current-user", "dkuapt-unknown", null).statusCode());
    }

    @Test
    void ticketExchangeRules() throws Exception {
        String otherKey = BackendHarness.createUserWithKey("auth-other");
        BackendHarness.createUserWithKey("auth-owner");
        String body = "{\"Authorization\":\"Bearer " + otherKey + "\"}";
        // A studio ticket of the plain user auth-owner cannot turn another user's key into a
        // ticket.
        assertEquals(403, withTicket("POST", "/publicapi/auth/ticket-from-browser-headers", ticketFor("auth-owner", new CodeStudioObject()), body).statusCode());
        // An admin ticket whose payload is not a code studio object is refused.
        assertEquals(403, withTicket("POST", "/publicapi/auth/ticket-from-browser-headers", ticketFor("admin", "not a webapp"), body).statusCode());
        // A personal key cannot exchange headers at all; only a ticket can.
        assertEquals(403, call("POST", "/publicapi/auth/ticket-from-browser-headers", adminKey(), body).status());
    }

    @Test
    void personalKeyForCaller() throws Exception {
        String key = BackendHarness.createUserWithKey("auth-keyholder");
        // The label is taken from the query string; the response holds the new key, which then
        // authenticates as the caller.
        JsonObject created = call("POST", "/publicapi/auth/personal-api-keys?label=mine", key, null).json();
        assertEquals("mine", created.get("label").getAsString());
        assertEquals("auth-keyholder", call("GET", "/publicapi/auth/info", created.get("key").getAsString(), null).json().get("associatedDSSUser").getAsString());
        // The admin key is refused with 403 on this endpoint.
        assertEquals(403, call("POST", "/publicapi/auth/personal-api-keys?label=x", adminKey(), null).status());
    }
}
