package com.daltetra.dip.security.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Resolves the caller of a request from its API key, given as the user name of HTTP Basic
 * authentication or as a Bearer token, or else from its API ticket ({@code x-dku-apiticket}). An
 * admin key may name, in {@link #PROXY_USER_HEADER}, the user of another node that the call acts for.
 */
@Service
public class MetaAuthService {
    public static final String PROXY_USER_HEADER = "x-dku-proxy-user";

    @Autowired private PublicAPIKeysService keysService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private UsersService usersService;

    /** The caller, read in the thread's transaction. */
    public AuthCtx getTicketOrKey(HttpServletRequest req) throws DKUSecurityException {
        String secret = getAPIKeySecret(req);
        String ticketSecret = req.getHeader(TicketAuthService.TICKET_HEADER);
        if (secret == null && ticketSecret != null) {
            AuthCtx ticketCtx = apiTicketService.getTicketAuthCtx(ticketSecret);
            if (ticketCtx == null) throw new DKUSecurityException("Invalid API ticket");
            String login = ticketCtx.getAssociatedDSSUser();
            if (login != null) {
                UsersDAO.User user = usersDAO.getOrNull(login);
                if (user == null || !user.enabled) throw new DKUSecurityException("The user of this API ticket does not exist or is disabled");
                usersService.recordActivity(login, true);
                // The user's rights as they are now, not as when the ticket was issued.
                return DSSAuthCtx.forUserLogin(user);
            }
            return ticketCtx;
        }
        if (secret == null) throw new DKUSecurityException("No API key in the request");
        PublicAPIKey key = keysService.getKey(secret);
        if (key == null) throw new DKUSecurityException("Invalid API key");
        if (key instanceof PersonalPublicAPIKey personalKey) {
            UsersDAO.User user = usersDAO.getOrNull(personalKey.user);
            if (user == null || !user.enabled) {
                if (user != null) usersService.recordActivity(user.login, false);
                throw new DKUSecurityException("The user of this API key does not exist or is disabled");
            }
            usersService.recordActivity(user.login, true);
            return DSSAuthCtx.forUserLogin(user);
        }
        DSSAuthCtx keyCtx = DSSAuthCtx.forAPIKey((AbstractGlobalScopePublicAPIKey) key);
        String proxyUser = req.getHeader(PROXY_USER_HEADER);
        if (proxyUser != null && keyCtx.isAdmin()) {
            UsersDAO.User user = usersDAO.getOrNull(proxyUser);
            if (user == null || !user.enabled) throw new DKUSecurityException("The user this call acts for does not exist or is disabled");
            return DSSAuthCtx.forUserLogin(user);
        }
        return keyCtx;
    }

    /** The caller, read in a transaction of its own. */
    public AuthCtx getTicketOrKey_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKey(req);
        }
    }

    /** Debug access: the caller, read in a transaction of its own, must be an admin. */
    public void verifyDebugAccess_NT(HttpServletRequest req) throws DKUSecurityException {
        verifyDebugAccess_NT(req, false);
    }

    /**
     * As {@link #verifyDebugAccess_NT(HttpServletRequest)}; {@code noXSRF} is for routes opened
     * outside the web interface, which here makes no difference: no session cookie is set, so no
     * anti-forgery token is ever checked.
     */
    public void verifyDebugAccess_NT(HttpServletRequest req, boolean noXSRF) throws DKUSecurityException {
        if (!getTicketOrKey_NT(req).isAdmin()) throw new DKUSecurityException("Debug access is for administrators only");
    }

    public AuthCtxUsage getTicketOrKeyAndContext(HttpServletRequest req) throws DKUSecurityException {
        return new AuthCtxUsage(getTicketOrKey_NT(req));
    }

    private static String getAPIKeySecret(HttpServletRequest req) {
        return APIAuthUtils.getKeyStr(req.getHeader("Authorization"));
    }
}
