/*
 * Exposes public API endpoints that report who the caller is authenticated as, swap a webapp or
 * code studio ticket for a proxied API ticket on behalf of a browser user, and create personal API
 * keys. Each info endpoint resolves an AuthCtx inside a short read transaction and turns it into
 * an AuthCtxInfo with infoFromAuthCtx_NT. The AuthCtx comes from the request itself, from the UI
 * session, or from a JSON body of forwarded headers. It then sets the audit context and writes the
 * result as JSON. The header-body endpoints check an API key in the authorization header first,
 * then an API ticket header, then cookies. Every endpoint emits a success audit event, or a
 * failure event before rethrowing.
 */
package com.daltetra.dip.server.api.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.APIAuthUtils;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIAuthCtxController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private UIAuthService uiAuthService;
    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private APITicketService apiTicketService;

    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    /**
     * Used only to decrypt stored user secrets when info is requested with secrets.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PermissionsService permissionsService;

    /**
     * JSON shape written by the info endpoints. Fields not filled by infoFromAuthCtx_NT stay null:
     * groups and secrets for contexts that are not groups-aware, and userForImpersonation when the
     * auth source is NONE.
     */
    static class AuthCtxInfo {
        AuthCtx.AuthSource authSource;
        List<String> via;

        /**
         * Identifier of the authentication context (not necessarily a DSS user!)
         */
        String authIdentifier;
        Collection<String> groups;

        String userProfile;
        String associatedDSSUser;

        /**
         * Which user to impersonate
         */
        String userForImpersonation;
        /**
         * Filled only when secrets were requested, the context is groups-aware and the stored user
         * has a non-null secrets list.
         */
        List<SimpleKeyValue> secrets;
    }

    /**
     * Resolves the caller from the ticket or API key carried by this very request, not from
     * forwarded headers.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info", method = RequestMethod.GET)
    public void getAuthInfo(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required=false) boolean withSecrets) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction only covers resolving the context. infoFromAuthCtx_NT opens its
            // own transaction if it needs to load secrets.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            // Set before emitting so the success event is attributed to the resolved caller.
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            // Any exception, including failure to authenticate before a context exists, is audited
            // and then rethrown unchanged.
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Same as getAuthInfo, but the caller comes from the browser UI session of this request. XSRF
     * checking is off unless withXSRFCheck is true.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser", method = RequestMethod.GET)
    public void getAuthInfoFromBrowser(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam(required=false) boolean withSecrets,
                                       @RequestParam(required=false) String callOrigin,
                                       @RequestParam(required=false, defaultValue="false") boolean withXSRFCheck) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                if (withXSRFCheck) {
                    authCtx = uiAuthService.getMandatoryUser(req);
                }else {
                    authCtx = uiAuthService.getMandatoryUserNoXSRF(req);
                }
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Get an auth context from authorization and cookie headers
     * These headers are passed in pairs, like :
     * [ { key : "Authorization", value : "Basic ..."}, { key : "Cookie", value : "aa55856de268704c=..."} ]
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser-headers", method = RequestMethod.POST)
    public void getAuthInfoFromBrowserHeaders(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam(required=false) boolean withSecrets,
                                              @RequestParam(required=false) String callOrigin) throws Exception {
        try {
            // The body is a JSON object of forwarded header values with names lowercased, so the
            // has("...") checks below match any original casing.
            JsonObject parsedHeaders = getParsedHeadersFromHeadersBody(req);
            AuthCtx authCtx;
            // Precedence: an authorization header wins over an API ticket header, which wins over
            // cookies. Only one source is ever tried, apart from the cookie fallback.
            if(parsedHeaders.has("authorization")) {
                String apiKey = APIAuthUtils.getKeyStr(parsedHeaders);
                try (Transaction t = transactionService.beginRead()) {
                    PublicAPIKey key = publicAPIKeysService.getKey(apiKey);
                    // An unknown key fails outright rather than falling through to the ticket or
                    // cookie checks.
                    if(key == null) {
                        throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                    } else {
                        authCtx = DSSAuthCtx.forAPIKey(key);
                    }
                }
            } else if(parsedHeaders.has("x-dku-apiticket")) {
                authCtx = apiTicketService.getTicketAuthCtx((parsedHeaders.get("x-dku-apiticket").getAsString()));
                if(authCtx == null) {
                    throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                }
            } else {
                Map<String, String> parsedCookies = getParsedCookiesFromParsedHeaders(parsedHeaders);
                // Access cookies are tried first. If they don't authenticate, identity cookies are
                // tried. If those also fail, their NotAuthenticatedException reaches the outer
                // catch.
                try {
                    authCtx = getAuthCtxFromAccessCookies(parsedCookies);
                } catch(NotAuthenticatedException e) {
                    authCtx = getAuthCtxFromIdentityCookies(parsedCookies);
                    if(withSecrets) {
                        logger.warn("Tried to get info-from-browser-headers with secrets, but only have an identity token, not sending secrets");
                    }
                    // An identity-only login never returns secrets, even when the caller asked for
                    // them.
                    withSecrets = false;
                }
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /** 
     * Get a proxied API ticket from authorization and cookie headers
     * These headers are passed in pairs, like :
     * [ { key : "Authorization", value : "Basic ..."}, { key : "Cookie", value : "aa55856de268704c=..."} ]
     * 
     * A proxied API ticket is an API ticket linked to an AuthCtx (of a user), that can be used elsewhere.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/ticket-from-browser-headers", method = RequestMethod.POST)
    public void getAPITicketFromBrowserHeaders(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam(required=false) String callOrigin) throws Exception {
        // The request itself must carry a ticket. try-with-resources ends the ticket usage on
        // every exit path.
        try (APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {
            APITicketService.Ticket ticket = ticketUsage.getTicket();
            // Only tickets whose payload is a webapp backend or a code studio object may be
            // exchanged. Any other payload is rejected before the body is read.
            if (!(ticket.getPayload() instanceof WebAppBackendRunner) && !(ticket.getPayload() instanceof CodeStudioObject)) {
                throw new DKUSecurityException("Only webapp tickets can be exchanged for impersonated tickets");
            }
            JsonObject parsedHeaders = getParsedHeadersFromHeadersBody(req);
            AuthCtx headersProvidedAuthCtx = null;
            if(parsedHeaders.has("authorization")) {
                String apiKey = APIAuthUtils.getKeyStr(parsedHeaders);
                try (Transaction t = transactionService.beginRead()) {
                    PublicAPIKey key = publicAPIKeysService.getKey(apiKey);
                    if(key == null) {
                        throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                    } else {
                        headersProvidedAuthCtx = DSSAuthCtx.forAPIKey(key);
                    }
                }
            } else if(parsedHeaders.has("x-dku-apiticket")) {
                headersProvidedAuthCtx = apiTicketService.getTicketAuthCtx((parsedHeaders.get("x-dku-apiticket").getAsString()));
                if(headersProvidedAuthCtx == null) {
                    throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                }
            } else {
                Map<String, String> parsedCookies = getParsedCookiesFromParsedHeaders(parsedHeaders);
                // Unlike info-from-browser-headers, cookies here only go through identity cookies,
                // with no access-cookie attempt first.
                headersProvidedAuthCtx = getAuthCtxFromIdentityCookies(parsedCookies);
            }

            // Reuse a ticket already obtained for this auth context, otherwise check permission and create one
            APITicketService.Ticket proxyTicket;
            // Proxy tickets are cached on the exchanging ticket, keyed by the headers' AuthCtx. A
            // repeat request for an equal context returns the same proxy ticket and skips the
            // permission check below.
            if(ticket.getTicketsObtainedUsingCookies().containsKey(headersProvidedAuthCtx)) {
                proxyTicket = ticket.getTicketsObtainedUsingCookies().get(headersProvidedAuthCtx);
            } else {
                // The check is between the ticket's original user and the browser user whose
                // headers were forwarded.
                if(!permissionsService.canObtainAPITicketFromBrowserHeaders(ticket.getOriginalUser(), headersProvidedAuthCtx)) {
                    throw new DKUSecurityException("User " + ticket.getOriginalUser() + " is not allowed to obtain an API ticket for " + headersProvidedAuthCtx + " using cookies");
                }
                // The proxy ticket keeps the original payload, so a later exchange using it still
                // passes the payload check above.
                proxyTicket = apiTicketService.createTicket(headersProvidedAuthCtx, "Proxied from " + ticket.getDescription(), ticket.getPayload());
                ticket.withTicketObtainedUsingCookies(headersProvidedAuthCtx, proxyTicket);
            }
            AuditContextBase.setAuthContext(headersProvidedAuthCtx);
            auditTrailService.generic("security-get-auth-ticket-from-cookies").with("callOrigin", callOrigin).emit();
            // Only the ticket secret is returned, not the full ticket.
            writeJSON(resp, proxyTicket.getSecret());
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-ticket-from-browser-headers", e).emit();
            throw e;
        }
    }

    /**
     * Lowercased copies are added alongside the original keys, so a body with "Authorization" ends
     * up holding both "Authorization" and "authorization". If two keys differ only in case,
     * whichever is copied last wins the lowercase entry.
     */
    private JsonObject getParsedHeadersFromHeadersBody(HttpServletRequest req) throws IOException {
        JsonObject obj = getRequestBodyAs(req, JsonObject.class);
        // Header names are case-insensitive.
        // Since we do a case-sensitive get later, we have to convert our headers to lower case.
        Set<String> keys = new HashSet<>();
        // Keys are collected first because adding to the object while iterating its entry set
        // would modify the collection being iterated.
        for(Map.Entry<String, JsonElement> e : obj.entrySet()) {
            keys.add(e.getKey());
        }
        for(String key : keys) {
            obj.add(key.toLowerCase(Locale.ENGLISH), obj.get(key));
        }
        return obj;
    }

    /**
     * Reads the forwarded "cookie" header. It returns an empty map when the header is absent, so
     * the cookie lookups then find nothing and fail as not authenticated.
     */
    private Map<String, String> getParsedCookiesFromParsedHeaders(JsonObject parsedHeaders) throws IOException {
        JsonElement setCookieElt = parsedHeaders.get("cookie");
        Map<String, String> parsedCookies = new HashMap<>();
        if(setCookieElt != null)
             parsedCookies = ServletUtils.parseCookies(setCookieElt.getAsString());
        return parsedCookies;
    }

    private AuthCtx getAuthCtxFromAccessCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserInternal(parsedCookies, null, null, false, false);
        }
        // A null result becomes NotAuthenticatedException, which is what lets
        // getAuthInfoFromBrowserHeaders fall back to identity cookies.
        if (authCtx == null) throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }

    private AuthCtx getAuthCtxFromIdentityCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserFromIdentityInternal(parsedCookies, null, false);
        }
        // The same null-to-exception rule applies, but there is no further fallback after identity
        // cookies.
        if (authCtx == null) throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }

    /**
     * Copies the context's identity fields into a fresh AuthCtxInfo. Groups and, on request,
     * decrypted secrets are added only for groups-aware contexts. Secrets are loaded by treating
     * the context identifier as a user login, through getMandatoryUnsafe.
     */
    private AuthCtxInfo infoFromAuthCtx_NT(AuthCtx authCtx, boolean withSecrets) throws IOException, DKUSecurityException {
        AuthCtxInfo info = new AuthCtxInfo();
        info.authSource = authCtx.getAuthSource();
        info.via = authCtx.getVia();
        info.authIdentifier = authCtx.getIdentifier();
        if (authCtx.isGroupsAware()) {
            info.groups = authCtx.getGroups();

            if (withSecrets) {
                // get user secrets
                try (Transaction t = transactionService.beginRead()) {
                    UsersDAO.User u = usersDAO.getMandatoryUnsafe(info.authIdentifier);
                    if (u.secrets != null) {
                        info.secrets = new ArrayList<>();
                        for (AbstractSQLConnection.CustomDatabaseProperty cdp : u.secrets) {
                            SimpleKeyValue skv = new SimpleKeyValue();
                            skv.key = cdp.name;
                            // Each value goes through decryptIfEncrypted, so the response carries
                            // decrypted secret values next to their names.
                            skv.value = symetricCryptoService.decryptIfEncrypted(cdp.value);
                            info.secrets.add(skv);
                        }
                    }
                }
            }
        }
        info.userProfile = authCtx.getUserProfile();
        info.associatedDSSUser = authCtx.getAssociatedDSSUser();
        // A context with auth source NONE leaves userForImpersonation null.
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
            info.userForImpersonation =  authCtx.getDSSUserForImpersonation();
        }
        return info;
    }

    /**
     * Creates a personal API key for the caller's associated user, inside a write transaction
     * built from this request. It fails for contexts with no associated user. The key id goes into
     * the commit message and the audit event. The full key object is returned as JSON.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/personal-api-keys", method = RequestMethod.POST)
    public void createPersonalAPIKey(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam(required = false) String label) throws Exception {
        try {
            PersonalPublicAPIKey key;
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                if (t.getUser().getAssociatedDSSUser() == null) {
                    throw new DKUSecurityException("This authentication context is not associated to a user, cannot create a personal API key");
                }
                key = publicAPIKeysService.createPersonalAPIKeyInternal(t.getUser(), t.getUser().getAssociatedDSSUser(), label, "");
                // Committing before the transaction closes is what persists the key. The success
                // audit runs only after the transaction has closed.
                t.commit("Created personal API key " + label + " for " + t.getUser().getIdentifier() + ", keyid=" + key.id);
            }
            auditTrailService.generic("security-user-create-personal-api-key").with("keyId", key.id).emit();
            writeJSON(resp, key);
        } catch (Exception e) {
            auditTrailService.failure("security-user-create-personal-api-key", e).emit();
            throw e;
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.publicapi.auth");

}
