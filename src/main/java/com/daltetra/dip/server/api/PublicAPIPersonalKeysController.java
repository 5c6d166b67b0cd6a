/*
 * Manages personal public API keys. Callers tied to a DSS user can list, read, edit, delete and
 * create their own keys, and admins can list every key and create keys for any existing user.
 * Reads run in a read transaction. Changes run in a write transaction that is committed with a
 * message before an audit event is emitted. getPersonalPublicAPIKey is the shared gate for
 * single-key access: an admin sees any key, other callers see only keys whose user matches their
 * own, and a key owned by someone else is reported exactly like a missing one.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi")
public class PublicAPIPersonalKeysController extends PublicAPIControllerBase {
    /**
     * This message is used for every 404 in this controller, including keys that exist but belong
     * to another user.
     */
    public static final String KEY_NOT_FOUND_MESSAGE = "Key not found";

    @Autowired
    private PublicAPIKeysService publicApiKeyService;
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AuditTrailService auditService;
    @Autowired
    private UsersDAO usersDAO;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * The {id:.+} pattern lets ids contain dots. Without it, Spring could treat the part after the
     * last dot as a file extension and cut it off.
     */
    @AuditedCall(value = { "msgType", "publicapi-get-personal-api-key", "id", "${id}" })
    @RequestMapping(value = "/personal-api-keys/{id:.+}", method = RequestMethod.GET)
    public void getPersonalKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id)
            throws Exception {
        // The lookup runs inside the read transaction. The response is written after the
        // transaction has closed.
        Optional<PersonalPublicAPIKey> optionalKey;
        try (Transaction t = transactionService.beginRead()) {
            optionalKey = getPersonalPublicAPIKey(req, id);
        }
        if (optionalKey.isPresent()) {
            PersonalPublicAPIKey key = optionalKey.get();
            writeJSON(resp, key);
        } else {
            this.send404(KEY_NOT_FOUND_MESSAGE, resp);
        }
    }

    @AuditInline
    @RequestMapping(value = "/personal-api-keys/{id:.+}", method = RequestMethod.PUT)
    public void updatePersonalKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id)
            throws Exception {
        // The body is parsed and checked before any write transaction opens. For example, PUT
        // /personal-api-keys/abc with body id "xyz" fails here.
        PersonalPublicAPIKey personalKey = getRequestBodyAs(req, PersonalPublicAPIKey.class);
        require(personalKey.id.equals(id), "'id' mismatch URI vs Body");
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // Visibility goes through the shared gate, so a non-owner gets the same 404 as for a
            // missing id.
            Optional<PersonalPublicAPIKey> isKey = this.getPersonalPublicAPIKey(req, id);
            if (isKey.isPresent()) {
                // Only label and description are taken from the body. Any user or secret it
                // carries is not passed on.
                this.publicApiKeyService.updatePersonalAPIKey(personalKey.id, personalKey.label, personalKey.description);
                // The commit comes before the audit event, so a success event is emitted only for
                // a change that was committed.
                t.commit(
                        "Updated personal public API key for " + t.getUser().getAssociatedDSSUser() + ", id: " + personalKey.id);
                auditService.generic("publicapi-personal-key-edit").with("id", personalKey.id).emit();
            } else {
                this.send404(KEY_NOT_FOUND_MESSAGE, resp);
            }
        } catch (Exception e) {
            // Any exception raised inside the try block is recorded as a failure event and then
            // rethrown unchanged. This includes authentication errors and errors from the service.
            auditService.failure("publicapi-personal-key-edit", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/personal-api-keys/{id:.+}", method = RequestMethod.DELETE)
    public void deletePersonalKey(HttpServletRequest req, HttpServletResponse resp, @PathVariable String id)
            throws Exception {
        PersonalPublicAPIKey personalPublicAPIKey;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            Optional<PersonalPublicAPIKey> isKey = this.getPersonalPublicAPIKey(req, id);
            if (!isKey.isPresent()) {
                // Returning from inside the try block still closes the transaction, with nothing
                // committed.
                this.send404(KEY_NOT_FOUND_MESSAGE, resp);
                return;
            }
            // The service returns the removed key, which is echoed in the response after the
            // transaction closes.
            personalPublicAPIKey = this.publicApiKeyService.deletePersonalAPIKeyById(id);
            t.commit("Deleted personal API Key for " + t.getUser().getAssociatedDSSUser() + ", id: " + personalPublicAPIKey.id);
            auditService.generic("publicapi-personal-key-delete").with("id", personalPublicAPIKey.id).emit();
        }
        writeJSON(resp, personalPublicAPIKey);
    }

    @AuditedCall({ "msgType", "publicapi-personal-api-keys-list" })
    @RequestMapping(value = "/personal-api-keys/", method = RequestMethod.GET)
    public void getPersonalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        List<PersonalPublicAPIKey> personalKeys;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // This guarantees a non-null associated user, which the equals call in the filter
            // below relies on.
            checkHasAssociatedDSSUser(authCtx);
            personalKeys = this.publicApiKeyService.getPersonalKeys();
        }
        // The service returns all keys, and only the caller's own are kept. For example, with keys
        // owned by alice, bob and alice, a caller tied to alice receives two keys.
        List<PersonalPublicAPIKey> filteredKeys = personalKeys.stream()
                .filter(key -> authCtx.getAssociatedDSSUser().equals(key.user))
                .collect(Collectors.toList());

        writeJSON(resp, filteredKeys);
    }

    @AuditInline
    @RequestMapping(value = "/personal-api-keys/", method = RequestMethod.POST)
    public void createPersonalKey(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody PersonalPublicAPIKey key) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            checkHasAssociatedDSSUser(authCtx);
            // A blank user in the body is accepted and replaced by the caller's user. A non-blank
            // user must equal the caller's user, or the request is rejected.
            if (!StringUtils.isBlank(key.user)) {
                if (!key.user.equals(authCtx.getAssociatedDSSUser())) {
                    throw ErrorContext.iae("Can't setup a key on behalf of another user");
                }
            }
            key.user = authCtx.getAssociatedDSSUser();
            // This overload takes no secret argument, unlike the admin path, which can pass one
            // in.
            PersonalPublicAPIKey apiKey = this.publicApiKeyService.createPersonalAPIKeyInternal(authCtx,
                    key.user, key.label, key.description);
            writeJSON(resp, apiKey);
            t.commit("Created personal API key for " + apiKey.user + ", id: " + apiKey.id);
            auditService.generic("publicapi-personal-key-created").with("id", apiKey.id).emit();
        }
        // A successful creation reports 201 instead of the default 200.
        resp.setStatus(HttpStatus.CREATED.value());
    }

    @AuditedCall({ "msgType", "publicapi-all-personal-api-keys-list" })
    @RequestMapping(value = "/admin/personal-api-keys/", method = RequestMethod.GET)
    public void getAllPersonalKeys(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<PersonalPublicAPIKey> personalKeys;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Admin-only: unlike getPersonalKeys, this list is returned unfiltered.
            permissionsService.checkAdmin(authCtx);
            personalKeys = this.publicApiKeyService.getPersonalKeys();
        }
        writeJSON(resp, personalKeys);
    }

    @AuditInline
    @RequestMapping(value = "/admin/personal-api-keys/", method = RequestMethod.POST)
    public void createPersonalKeyForUser(HttpServletRequest req, HttpServletResponse resp,
            @RequestBody PersonalPublicAPIKey key, @RequestParam(required = false) boolean forceKey) throws Exception {
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            if (StringUtils.isBlank(key.user)) {
                throw ErrorContext.iae("Key user is mandatory");
            }
            // The target user must already exist. A blank or unknown user is rejected with an
            // IllegalArgument-style error before any key is created.
            if (usersDAO.getOrNull(key.user) == null) {
                throw ErrorContext.iae("User '" + key.user + "' doesn't exist.");
            }
            // The key value supplied in the body is forwarded only when forceKey is true.
            // Otherwise null is passed, and the service chooses the key.
            String secret = forceKey ? key.key : null;
            PersonalPublicAPIKey apiKey = this.publicApiKeyService.createPersonalAPIKeyInternal(authCtx, key.user,
                    key.label, key.description, secret);
            writeJSON(resp, apiKey);
            t.commit("Created personal API key for " + apiKey.user + ", id: " + apiKey.id);
            auditService.generic("publicapi-personal-key-for-user-created").with("id", apiKey.id).emit();
        }
        resp.setStatus(HttpStatus.CREATED.value());
    }

    /**
     * Rejects callers whose auth context has no associated DSS user. Every non-admin path relies
     * on that user for ownership checks.
     */
    private void checkHasAssociatedDSSUser(AuthCtx authCtx) {
        if (authCtx.getAssociatedDSSUser() == null) {
            throw ErrorContext.iae("This API is only accessible using a key associated with a DSS user");
        }
    }

    /**
     * Opens no transaction of its own, so callers must already hold one. It re-authenticates from
     * the request on each call.
     */
    private Optional<PersonalPublicAPIKey> getPersonalPublicAPIKey(HttpServletRequest req, String id)
            throws DKUSecurityException, IOException {
        AuthCtx authCtx = authService.getTicketOrKey(req);
        // Admins skip the ownership check and can see any key by id.
        if (authCtx.isAdmin()) {
            return this.publicApiKeyService.getPersonalKeyById(id);
        } else {
            this.checkHasAssociatedDSSUser(authCtx);
            Optional<PersonalPublicAPIKey> key = this.publicApiKeyService.getPersonalKeyById(id);
            if (key.isPresent()) {
                // A key owned by someone else is mapped to empty, so the caller cannot tell it
                // apart from an id that does not exist.
                if (!key.get().user.equals(authCtx.getAssociatedDSSUser())) {
                    return Optional.empty();
                }
            }
            return key;
        }
    }
}
