/*
 * Serves the users and groups endpoints of the public HTTP API: listing, reading, creating,
 * editing and deleting users and groups, reading activity, syncing and provisioning users from
 * external sources, and reading or editing the caller's own user. Each handler first resolves the
 * caller's AuthCtx from the request, and most then check admin permissions inside a short read or
 * write transaction before delegating to UsersService, UserAuthenticationService or the audit
 * services. Edits and deletes run in a write transaction bound to the caller that is committed as
 * the last step, so an exception before the commit leaves nothing committed. Work against external
 * sources is handed to FutureService as a SimpleFutureThread and answered with a FutureResponse.
 * Bulk endpoints collect one UserStatus per item instead of failing the whole request on one bad
 * item.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.common.server.DKUControllerBase.MalformedRequestException;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.dao.UsersDAO.User;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.SecurityAuditService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.ExternalUser;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.ServerAuthenticationFailure;
import com.daltetra.dip.security.auth.UserAttributes;
import com.daltetra.dip.security.auth.UserAuthenticationService;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserQueryFilter;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.UsersService.APIUser;
import com.daltetra.dip.server.services.UsersService.UIUser;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Users-related endpoints of the public API
 */
@Controller
public class PublicAPIUsersController extends PublicAPIControllerBase {

    /**
     * Injected collaborators shared by every handler; the controller holds no other state, so
     * requests only interact through these services.
     */
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private SecurityAuditService auditService;
    @Autowired private UserAuthenticationService userAuthenticationService;
    @Autowired private FutureService futureService;


    /*
     * ********************************
     * User list and creation
     * ********************************
     */

    @AuditedCall({"msgType", "security-admin-users-list"})
    @RequestMapping(value = "/publicapi/admin/users", method = RequestMethod.GET)
    @ResponseBody
    public List<UsersService.APIUser> listUsers(HttpServletRequest req,
            @RequestParam(defaultValue = "false") boolean connected,
            @RequestParam(defaultValue = "false") boolean includeSettings) throws Exception {

        List<UsersService.APIUser> allUsers;
        try (Transaction t = transactionService.beginRead()) {
            // Authentication and the admin check run inside the read transaction, before any user
            // data is read, so a rejected caller gets nothing back.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Only includeSettings comes from the request; the other flags are fixed for this
            // admin listing.
            allUsers = usersService.listAPIUsers_RestrictionCheck_WithSensitive(authCtx, null, true, true, includeSettings);
        }
        
        // Live sessions are read after the transaction has closed; each AuthCtx stands for one
        // connected session, so one login can appear several times.
        Collection<AuthCtx> loggedInUsers = WebSocketController.getInstance().getCurrentlyLoggedInUsers(false);
        
        List<UsersService.APIUser> users = new ArrayList<>();
        // Nested scan: for each user, every session whose identifier equals the user's login adds
        // one to activeWebSocketSesssions, so a login seen in three sessions gets three added.
        for (UsersService.APIUser user : allUsers) {
            for (AuthCtx loggedInUser : loggedInUsers) {
                if (loggedInUser.getIdentifier().equals(user.login)) {
                    user.activeWebSocketSesssions++;
                }
            }
            
            // With connected=false every user is returned; with connected=true only users with at
            // least one matching session are kept, e.g. a user with count 0 is dropped.
            if (!connected || (user.activeWebSocketSesssions > 0)) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Returns all users (or only enabled ones if requested)
     * Also returns last activity of these users
     */
    @AuditedCall({"msgType", "security-admin-users-list-activity"})
    @RequestMapping(value = "/publicapi/admin/users-activity", method = RequestMethod.GET)
    public void listUsersActivity(HttpServletRequest req, HttpServletResponse resp, @RequestParam(defaultValue = "false") boolean enabledUsersOnly) throws Exception {
        List<UsersService.UIUser> uiUsers;
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // The flag only picks which listing to call; both listings apply the caller's
            // restrictions and take the admin-checked context.
            if (enabledUsersOnly) {
                uiUsers = usersService.listUsersEnabledOnly_RestrictionCheck_NoLeak(authCtx);
            } else {
                uiUsers = usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(authCtx);
            }
        }
        // Collecting into a set collapses duplicate logins, so each user yields at most one
        // activity entry.
        Set<String> logins = uiUsers.stream().map(uiUser -> uiUser.login).collect(Collectors.toSet());

        // The returned map is changed in place below, so it must accept put; it is read outside
        // any transaction.
        Map<String, UserLastActivity> usersActivity = usersService.getAllUsersActivity(false);

        // Users without recorded activity still show up with empty data
        logins.forEach(login -> {
            // Only absent logins get a placeholder, so recorded activity is never overwritten by
            // an empty entry.
            if (!usersActivity.containsKey(login)) {
                usersActivity.put(login, new UserLastActivity(login));
            }
        });

        // Keep only the activity of the listed users
        List<UserLastActivity> filteredActivity = usersActivity.entrySet()
                .stream()
                .filter(entry -> logins.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());

        // The list order follows the map's iteration order, not the order of the user listing.
        writeJSON(resp, filteredActivity);
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users", method = RequestMethod.POST)
    public void addUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before authentication, so a malformed body fails before any
        // permission check runs.
        UIUser user = getRequestBodyAs(req, UIUser.class);

        // The context is resolved outside the transaction because user creation below runs after
        // the read transaction has closed.
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The read transaction only covers the two permission checks; it ends before the user is
        // created.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

        }
        // If creation throws, the exception leaves the method, so neither the audit event nor the
        // 201 response is produced.
        usersService.addUserAdmin_NT(user, authCtx);

        // The audit event is emitted only after creation has returned normally.
        auditTrailService.generic("security-admin-user-create")
                .with("login", user.login).emit();

        // The status is set before the body is written so the client receives 201 together with
        // the message.
        resp.setStatus(HttpServletResponse.SC_CREATED);
        ResponseMessage ret = new ResponseMessage("Created user " + user.login);
        writeJSON(resp, ret);
    }

    /**
     * Per-login outcome returned by the bulk create, edit and delete endpoints; the first
     * constructor marks success with an empty error string, the second marks failure and keeps the
     * message.
     */
    private static class UserStatus {
        public String login;
        public Status status;
        public String error;
        public enum Status {SUCCESS, FAILURE}
        public UserStatus(String login) {
            this.login = login;
            this.status = Status.SUCCESS;
            this.error = "";
        }
        /**
         * Used from catch blocks, so errorMessage is whatever the exception carried and may be
         * null.
         */
        public UserStatus(String login, String errorMessage) {
            this.login = login;
            this.status = Status.FAILURE;
            this.error = errorMessage;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = RequestMethod.POST)
    public void addUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // The whole array is parsed up front; a body that does not parse fails the request before
        // any user is created.
        UIUser[] users = getRequestBodyAs(req, UIUser[].class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // As in addUser, only the permission checks run inside this read transaction; each
        // creation below runs outside it.
        try (Transaction t = transactionService.beginRead()) {

            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }

        List<UserStatus> userCreationStatuses = new ArrayList<>();
        // Users are created one by one and independently: a failure is caught, recorded and the
        // loop moves on, so earlier successes stay in place.
        for (UIUser user: users){
            try {
                usersService.addUserAdmin_NT(user, authCtx);
                auditTrailService.generic("security-admin-user-create")
                        .with("login", user.login).emit();
                // Success is recorded only after both the creation and its audit event returned,
                // so an audit failure turns an already created user into a FAILURE entry.
                userCreationStatuses.add(new UserStatus(user.login));
            } catch (Exception e) {
                userCreationStatuses.add(new UserStatus(user.login, e.getMessage()));
            }
        }

        // The statuses are written in request order, one per submitted user, including failed
        // ones.
        writeJSON(resp, userCreationStatuses);
        resp.setStatus(HttpServletResponse.SC_CREATED);
    }

    @AuditedCall({"msgType", "security-admin-user-get", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.GET)
    public void getUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The user is read with the admin-checked context inside the transaction; the session
            // count below is filled in after it closes.
            user = usersService.getUserForAPI_NoCheck_WithSensitive(authCtx, login, true);
        }

        // Same counting as in listUsers: each live session whose identifier equals the path login
        // adds one.
        for (AuthCtx liu : WebSocketController.getInstance().getCurrentlyLoggedInUsers(false)) {
            if (liu.getIdentifier().equals(login)) {
                user.activeWebSocketSesssions++;
            }
        }
        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-admin-user-exists", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/user-exists/{login:.+}", method = RequestMethod.GET)
    public void userExists(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        User user;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // Looks up the internal user record directly; null is treated below as a login that
            // does not exist.
            user = usersService.getInternalUserOrNullUnsafe(login);
        }
        // Starts from the default flag values; only the branches below set them to true.
        UserAuthenticationService.UserAuthInfo userAuthInfo = new UserAuthenticationService.UserAuthInfo();
        if (user != null) {
            userAuthInfo.exists = true;
            // enabled can only become true for an existing user, so an unknown login never reports
            // enabled=true.
            if (user.enabled){
                userAuthInfo.enabled = true;
            }
        }
        // This flag does not depend on the login: it is true whenever at least one supplier is
        // registered for provisioning at login time, e.g. an unknown login with one supplier
        // yields exists unset, provisioningAtLogin true.
        userAuthInfo.provisioningAtLogin = !userAuthenticationService.getSuppliersForProvisioningAtLoginTime().isEmpty();
        writeJSON(resp, userAuthInfo);
    }

    @AuditedCall({"msgType", "security-admin-user-edit", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.PUT)
    public void adminEditUser(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        APIUser user = getRequestBodyAs(req, APIUser.class);
        // StringUtils.equals is null-safe; since the path always supplies a login, a body with a
        // missing or different login is rejected, e.g. PUT /users/bob with login "alice".
        if (! StringUtils.equals(login, user.login)) {
            throw new MalformedRequestException("User login does not match requested URL");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // The write transaction is bound to the caller, so the commit below is recorded under that
        // user.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            // The returned value is discarded; the call runs only for the checks it makes on the
            // login before the edit.
            usersService.getUser_NoLeak(login);
            UserDiff userDiff = usersService.editUserFromAPI_NoCheck(user, authCtx);

            // The audit event is emitted inside the transaction, before the commit, with each
            // field of the computed diff attached.
            auditTrailService.generic("security-admin-user-edit")
                    .with("login", user.login).withAll(userDiff.getDiff()).emit();

            // Reached only when the edit and the audit returned normally; otherwise the
            // try-with-resources closes the transaction without a commit.
            t.commit("Edited user " + user.login);
        }
        ResponseMessage ret = new ResponseMessage("Edited user " + login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-edit-bulk"})
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = RequestMethod.PUT)
    public void adminEditUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Each element describes the changes for one user, identified by its login.
        APIUser[] userModifications = getRequestBodyAs(req, APIUser[].class);

        List<UserStatus> userEditionStatuses = new ArrayList<>();
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            // All edits share one write transaction; each is wrapped in its own try so a failing
            // item is recorded and the loop continues.
            for (APIUser userModification : userModifications) {
                try {
                    // A missing login is turned into an exception inside the try, so it becomes a
                    // FAILURE entry with a null login rather than aborting the batch.
                    if (userModification.login == null){
                        throw new MalformedRequestException("Cannot update user not identified by login");
                    }
                    // Uses the diff-based edit, unlike the single-user endpoint, and audits each
                    // edit with its own diff.
                    UserDiff userDiff = usersService.editUserFromAPIDiff_NoCheck(userModification, authCtx);
                    auditTrailService.generic("security-admin-user-edit")
                            .with("login", userModification.login)
                            .withAll(userDiff.getDiff()).emit();
                    userEditionStatuses.add(new UserStatus(userModification.login));
                } catch (Exception e) {
                    userEditionStatuses.add(new UserStatus(userModification.login, e.getMessage()));
                }
            }
            // One commit covers every successful edit of the batch; only the permission checks
            // before the loop can abort the whole request.
            t.commit("Bulk edited users");
        }
        writeJSON(resp, userEditionStatuses);
    }

    @AuditedCall({"msgType", "security-admin-user-delete", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}", method = RequestMethod.DELETE)
    public void adminDeleteUser(HttpServletRequest req, HttpServletResponse resp,  @PathVariable String login,
             @RequestParam(name = "allowSelfDeletion", defaultValue = "false") boolean allowSelfDeletion) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            // Null means the authentication has no associated user; then the self-deletion guard
            // is skipped.
            String currentUserLogin = authCtx.getAssociatedDSSUser();
            // Self-deletion is refused unless allowSelfDeletion is true, e.g. user "alice"
            // deleting "alice" without the flag gets 403.
            if (currentUserLogin != null && currentUserLogin.equals(login) && !allowSelfDeletion) {
                sendErrorExplicit(HttpServletResponse.SC_FORBIDDEN, "Forbidden", 
                        "You cannot delete your own account. Please log in with a different user to delete this account or set allowSelfDeletion to true.", resp);
                // Returning here leaves the try, so the transaction is closed without a commit and
                // nothing is deleted.
                return;
            }
            // The result is discarded; the call runs only for the checks it makes on the login
            // before deletion.
            usersService.getUser_NoLeak(login);
            usersService.deleteUserAdmin(login);
            t.commit("Deleted user " + login);
        }
        ResponseMessage ret = new ResponseMessage("Deleted user " + login);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-user-delete-bulk"})
    @RequestMapping(value = "/publicapi/admin/users/actions/bulk", method = RequestMethod.DELETE)

    public void adminDeleteUsers(
            HttpServletRequest req, 
            HttpServletResponse resp,
            @RequestParam(name = "allowSelfDeletion", defaultValue = "false") boolean allowSelfDeletion
        ) throws Exception {
        // The body is a plain JSON array of logins to delete.
        String[] logins = getRequestBodyAs(req, String[].class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        
        List<UserStatus> userDeletionStatuses = new ArrayList<>();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            String currentUserLogin = authCtx.getAssociatedDSSUser();
            // Every login gets its own try, so a refused or failing deletion is recorded and the
            // next login is still processed.
            for (String login : logins) {
                try {
                    // The self-deletion guard throws inside the try, so it becomes a FAILURE entry
                    // with this message instead of a 403 for the whole request.
                    if (currentUserLogin != null && currentUserLogin.equals(login) && !allowSelfDeletion) {
                        throw new IllegalArgumentException("By default, you cannot delete your own account using bulk delete. "
                                + "Set allowSelfDeletion to true if you are certain you want to.");
                    }
                    usersService.getUser_NoLeak(login);
                    usersService.deleteUserAdmin(login);
                    userDeletionStatuses.add(new UserStatus(login));
                } catch (Exception e) {
                    userDeletionStatuses.add(new UserStatus(login, e.getMessage()));
                }
            }
            // A single commit covers all deletions that succeeded in the loop.
            t.commit("Bulk deleted users");
        }
        writeJSON(resp, userDeletionStatuses);
    }

    @AuditedCall({"msgType", "security-admin-user-activity", "login", "${login}"})
    @RequestMapping(value = "/publicapi/admin/users/{login}/activity", method = RequestMethod.GET)
    public void getUserActivity(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        // The transaction exists only for authentication and the admin check; the activity is read
        // after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        writeJSON(resp, usersService.getUserLastActivity(login));
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/{login:.+}/actions/resync", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> resyncUser(HttpServletRequest req, @PathVariable String login) throws Exception {
        // Assigned inside the try but only once, so it can be handed to the background task.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }

        // The background task runs under the caller's context; the TypeToken gives the generic
        // response type that an erased class literal could not.
        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
                    @Override
                    protected InfoMessage.InfoMessages compute() throws Exception {
                       // Wraps the single path login in a one-element list so the same multi-user
                       // sync call serves both endpoints.
                       return userAuthenticationService.explicitOnDemandSync(Collections.singletonList(login));
                    }

                    public FuturePayload getPayload() {
                        // Both resync endpoints use the same payload label, so their futures look
                        // alike.
                        return FuturePayload.newSimple("syncUsers","Sync users from external sources");
                    }
                }, 0,
                new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
                });

    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/resync-multi", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> resyncUsers(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }
        // Unlike most handlers, the body is read after the permission checks; the local is
        // captured by the task below and must stay effectively final.
        List<String> logins = getRequestBodyAsOrNull(req, new TypeToken<List<String>>() {});

        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
                    @Override
                    protected InfoMessage.InfoMessages compute() throws Exception {
                        // The list is passed on unchanged, so its contents decide which users are
                        // synced.
                        return userAuthenticationService.explicitOnDemandSync(logins);
                    }

                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("syncUsers","Sync users from external sources");
                    }
                }, 0,
                new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
                });

    }

    /*
     * ********************************
     * Connection with external sources
     * ********************************
     */

    /** Fetch users from external directory, for creation in DSS. Warning: this will not create them. */
    @AuditedCall({"msgType","security-admin-external-users-get", "userSourceType", "${userSourceType}"})
    @RequestMapping(method = RequestMethod.GET, value = "/publicapi/admin/external-users")
    @ResponseBody
    public FutureResponse<Set<ExternalUser>> fetchUsers(HttpServletRequest req,
                                                        @RequestParam UserSourceType userSourceType,
                                                        @RequestParam(required = false) String login,
                                                        @RequestParam(required = false) String email,
                                                        @RequestParam(required = false) String groupName
    ) throws Exception {
        // Only the admin check is made here; the extra permission check used by the write
        // endpoints is not applied to this read-only fetch.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        return futureService.runFuture(new SimpleFutureThread<Set<ExternalUser>>(authCtx) {
                    @Override
                    protected Set<ExternalUser> compute() throws ServerAuthenticationFailure {
                        // Each optional filter may be null when its request parameter is absent;
                        // only the users field of the fetch result is returned.
                        return userAuthenticationService.fetchUsers(userSourceType, new UserQueryFilter(groupName, login, email)).users;
                    }

                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("fetchUsers","Fetch users from external sources");
                    }
                }, 0,
                new TypeToken<FutureResponse<Set<ExternalUser>>>() {
                });
    }

    /** Fetch groups from external directory, for association in DSS. */
    @AuditedCall({"msgType","security-admin-external-groups-get", "userSourceType", "${userSourceType}"})
    @RequestMapping(method = RequestMethod.GET, value = "/publicapi/admin/external-groups")
    @ResponseBody
    public FutureResponse<List<String>> fetchGroups(HttpServletRequest req, @RequestParam UserSourceType userSourceType) throws Exception {
        // Same read-only pattern as fetchUsers: authentication and admin check, then the fetch
        // runs in the background.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        return futureService.runFuture(new SimpleFutureThread<List<String>>(authCtx) {
                    @Override
                    protected List<String> compute() throws ServerAuthenticationFailure {
                        // The list of group names comes straight from the external source for the
                        // given type.
                        return userAuthenticationService.fetchGroups(userSourceType);
                    }

                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("fetchGroups","Fetch groups from external sources");
                    }
                }, 0, new TypeToken<FutureResponse<List<String>>>() {
                });

    }

    /**
     * Shape of the provisioning request body: the external source type and the set of user
     * attributes to provision.
     */
    private static class ProvisionUsersRequest {
        UserSourceType userSourceType;
        Set<UserAttributes> users;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/users/actions/provision", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> provisionUsers(HttpServletRequest req) throws Exception {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
        }

        // Parsed after the permission checks, so an unauthorized caller is rejected before the
        // body is read.
        ProvisionUsersRequest request = getRequestBodyAs(req, ProvisionUsersRequest.class);
        return futureService.runFuture(new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx) {
                    @Override
                    protected InfoMessage.InfoMessages compute() throws InterruptedException {
                        // The parsed request is captured by the task, so both fields are read when
                        // the task runs, not when the request arrives.
                        return userAuthenticationService.provisionUsers(request.userSourceType, request.users);
                    }

                    public FuturePayload getPayload() {
                        return FuturePayload.newSimple("provisionUsers","Provision users");
                    }
                }, 0,
                new TypeToken<FutureResponse<InfoMessage.InfoMessages>>() {
                });

    }


    /*
     * ********************************
     * Groups
     * ********************************
     */

    @AuditedCall({"msgType", "security-admin-groups-list"})
    @RequestMapping(value = "/publicapi/admin/groups", method = RequestMethod.GET)
    public void listGroups(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Unlike the user endpoints, the JSON is written while the read transaction is still open.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            List<UsersDAO.Group> ret = usersService.listGroupsFull();
            writeJSON(resp, ret);
        }
    }

    @AuditedCall({"msgType", "security-admin-group-get", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.GET)
    public void getGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            // The group is read and serialized inside the same read transaction.
            UsersDAO.Group ret = usersService.getGroupMandatory(groupName);
            writeJSON(resp, ret);
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/admin/groups", method = RequestMethod.POST)
    public void addGroup(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);

        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);

            // A name that already exists is rejected as a malformed request, so POST never
            // overwrites an existing group.
            if (usersService.getGroup(group.name) != null) {
                throw new MalformedRequestException("Group " + group.name + " already exists. To edit a group, use PUT /groups/{groupName}");
            }
            usersService.addGroup(group);
            // The commit happens before the audit event, so the event is only emitted for a group
            // whose creation was committed.
            t.commit("Created group " + group.name);

            // isAdmin is turned into a string by concatenation with an empty string, e.g. true
            // becomes "true".
            auditTrailService.generic("group-created")
                    .with("groupName", group.name)
                    .with("isAdmin", "" + group.isAdmin())
                    .emit();
        }

        resp.setStatus(HttpServletResponse.SC_CREATED);
        ResponseMessage ret = new ResponseMessage("Created group " + group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-edit", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.PUT)
    public void editGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        UsersDAO.Group group = getRequestBodyAs(req, UsersDAO.Group.class);
        // Same null-safe comparison as for users: the body name must equal the path name.
        if (! StringUtils.equals(groupName, group.name)) {
            throw new MalformedRequestException("Group name does not match requested URL");
        }
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        GroupDiff groupDiff;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            // Called for its checks on the name before the update; the returned group is not used.
            usersService.getGroupMandatory(group.name);
            // The returned diff is kept for the audit event emitted after the transaction has
            // closed.
            groupDiff = usersService.updateGroup(group);
            t.commit("Modified group " + group.name);
        }

        // Runs only if the commit was reached, since any earlier exception skips this line.
        auditTrailService.generic("security-admin-group-edit")
                .with("group", group.name)
                .withAll(groupDiff.getDiff())
                .emit();
        ResponseMessage ret = new ResponseMessage("Modified group " + group.name);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "security-admin-group-delete", "groupName", "${groupName}"})
    @RequestMapping(value = "/publicapi/admin/groups/{groupName:.+}", method = RequestMethod.DELETE)
    public void deleteGroup(HttpServletRequest req, HttpServletResponse resp, @PathVariable String groupName) throws Exception {
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        // Deletion uses the caller-bound write transaction and the same two permission checks as
        // creation and editing.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            permissionsService.checkAdmin(authCtx);
            permissionsService.checkAdditionalCloudDataikerAdminPermission(authCtx);
            usersService.getGroupMandatory(groupName);
            // The first argument is passed as null; the group's existence was checked on the line
            // before.
            usersService.deleteGroup(null, groupName);
            t.commit("Deleted group " + groupName);
        }
        ResponseMessage ret = new ResponseMessage("Deleted group " + groupName);
        writeJSON(resp, ret);
    }

    /*
     * ********************************
     * Current user
     * ********************************
     */

    @AuditedCall({"msgType", "security-own-user-get"})
    @RequestMapping(value = "/publicapi/current-user", method = RequestMethod.GET)
    public void getOwnUser(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        APIUser user;
        try (Transaction t = transactionService.beginRead()) {
            // No admin check: any authenticated caller may read their own user, as long as the
            // authentication is tied to a user.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
            // The mandatory variant is safe to call here because a null associated user was
            // rejected just above.
            user = usersService.getUserForAPI_NoCheck_WithUserSensitive(authCtx.getAssociatedDSSUserMand());
        }

        writeJSON(resp, user);
    }

    @AuditedCall({"msgType", "security-own-user-edit"})
    @RequestMapping(value = "/publicapi/current-user", method = RequestMethod.PUT)
    public void saveOwnUser(HttpServletRequest req, HttpServletResponse res) throws Exception {
        // Parsed before authentication, so the login comparison below can use it.
        APIUser user = getRequestBodyAs(req, APIUser.class);

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            if (authCtx.getAssociatedDSSUser() == null) {
                throw new UnauthorizedException("This authentication does not have an associated user", "no-associated-user");
            }
        }

        // The body login must equal the caller's own login, so this endpoint can only ever edit
        // the caller, e.g. "bob" sending login "alice" is rejected.
        if (! authCtx.getAssociatedDSSUserMand().equals(user.login)) {
            throw new UnauthorizedException("Illegal user modification, cannot modify own login", "access-denied");
        }

        // A second, write transaction is opened for the edit after the read transaction used for
        // authentication has closed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            usersService.getUser_NoLeak(user.login);
            // Only the fields allowed for self-editing are applied; the diff is audited before the
            // commit.
            UserDiff userDiff = usersService.editUserFromAPI_AllowedFieldsOnly(user, authCtx);

            auditTrailService.generic("security-own-user-edit")
                    .with("login", user.login)
                    .withAll(userDiff.getDiff())
                    .emit();

            // No response body is written; success is signalled by the default status.
            t.commit("Edited user " + user.login + " (self-edit)");
        }
    }

    @AuditedCall({"msgType", "security-get-authorization-matrix"})
    @RequestMapping(value = "/publicapi/admin/authorization-matrix", method = RequestMethod.GET)
    public void getAuthorizationMatrix(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The matrix is only returned to admins and is written while the read transaction is
            // open.
            permissionsService.checkAdmin(authCtx);
            writeJSON(resp, auditService.getAuthorizationMatrix());
        }
    }

    /*
     * ********************************
     * Utils
     * ********************************
     */

    public static class MinimalUserDTO {
        /**
         * Public subset of an APIUser exposed to non-admin callers; the constructor copies the
         * field references, so groups is the same list object as in the source APIUser.
         */
        public String login;
        public String displayName;
        public List<String> groups;
        public String email;
        public Boolean enabled;

        public MinimalUserDTO(APIUser apiUser) {
            login = apiUser.login;
            displayName = apiUser.displayName;
            groups = apiUser.groups;
            email = apiUser.email;
            enabled = apiUser.enabled;
        }
    }


    /**
     * List the logins and names of all users on the DSS instance.
     */
    @AuditedCall({"msgType","security-users-list"})
    @RequestMapping(value = "/publicapi/users", method = RequestMethod.GET)
    @ResponseBody
    public List<MinimalUserDTO> listUsersNonAdmin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            // No admin check here: what the caller may see is left to the restriction-checking
            // listing called with its flags off.
            AuthCtx authCtx = authService.getTicketOrKey(req);
            List<APIUser> apiUsers = usersService.listAPIUsers_RestrictionCheck_WithSensitive(authCtx, null, false, false, false);
            // Stream.toList returns an unmodifiable list of the minimal DTOs.
            return apiUsers.stream().map(MinimalUserDTO::new).toList();
        }
    }

    /**
     * Return a user's info (name etc.) by their login
     */
    @AuditedCall({"msgType","security-user-get-info", "login", "${login}"})
    @RequestMapping(value = "/publicapi/users/{login:.+}", method = RequestMethod.GET)
    @ResponseBody
    public MinimalUserDTO getUserInfoNonAdmin(HttpServletRequest req, HttpServletResponse resp, @PathVariable String login) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // The lookup applies the caller's restrictions and excludes sensitive fields before
            // the DTO is built.
            APIUser apiUser = usersService.getUserForAPI_RestrictionCheck_NoSensitive(authCtx, login);
            return new MinimalUserDTO(apiUser);
        }
    }

    /**
     * Public wrapper around a group name so the JSON output is an object per group rather than a
     * bare string.
     */
    public static class MinimalGroupDTO {
        public String name;
        public MinimalGroupDTO(String groupName) {
            this.name = groupName;
        }
    }

    /**
     * List the names of all groups on the DSS instance
     */
    @AuditedCall({"msgType","security-groups-list"})
    @RequestMapping(value = "/publicapi/groups", method = RequestMethod.GET)
    @ResponseBody
    public List<MinimalGroupDTO> listGroupsNonAdmin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Group names are listed for any authenticated caller, with the caller's context and a
            // false flag.
            List<String> groupNames = usersService.listGroupNames(authCtx, false);
            return groupNames.stream().map(MinimalGroupDTO::new).toList();
        }
    }

    /**
     * List all users whose trial has expired.
     */
    @AuditedCall({"msgType", "security-admin-list-trial-expired-users"})
    @RequestMapping(value = "/publicapi/admin/list-trial-expired-users", method = RequestMethod.GET)
    public void listTrialExpiredUsers(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        List<UIUser> expiredTrialUsers;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);

            // Collected inside the read transaction after the admin check; the conversion to
            // APIUser happens after it has closed.
            expiredTrialUsers = usersService.listExpiredTrialUsers(authCtx);
        }

        List<APIUser> users = new ArrayList<>();
        for (UIUser user: expiredTrialUsers){
            // Each UIUser is converted to the APIUser shape so this endpoint returns the same
            // format as the other admin user listings.
            APIUser eud = new APIUser(user);
            users.add(eud);
        }

        writeJSON(resp, users);
    }

}
