/*
 * Serves users and groups from UsersDAO within the caller's transaction. DAO users are mapped to
 * UIUser (login and display name only) or to APIUser, which carries sensitive and settings fields
 * only when the flags ask for them. Edits apply only the non-null fields of an APIUser, record
 * each change in a UserDiff, then save; only addUserAdmin_NT opens and commits a transaction of
 * its own. Passwords are stored as salted PBKDF2 hashes, secrets are encrypted by
 * PasswordEncryptionService, and secret values are never copied out. Login activity lives only in
 * memory and is handed out as copies.
 */
package com.daltetra.dip.server.services;

import java.lang.reflect.Field;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.dao.UserLastActivity;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.auth.GroupDiff;
import com.daltetra.dip.security.auth.UserDiff;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.api.auth.PublicAPIKeysService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * The users of the instance, read in the thread's transaction, and as shown to other users.
 */
@Service
public class UsersService {
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private PasswordEncryptionService passwordEncryptionService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;

    /** Last activity by login, since the backend started. */
    private final Map<String, UserLastActivity> activity = new ConcurrentHashMap<>();

    /** The user of the instance's own user list; null if there is none by that login. */
    public UsersDAO.User getInternalUserOrNullUnsafe(String login) {
        return usersDAO.getOrNull(login);
    }

    /** The enabled users of the instance, in the thread's transaction. */
    public List<UsersDAO.User> listUsersInternalUnsafeEnabledOnly() {
        // Lists every user, then keeps only those whose enabled flag is true.
        return usersDAO.listUsers().stream().filter(u -> u.enabled).toList();
    }

    /** A user as other users see it; the other fields are those of a user to create. */
    public static class UIUser {
        public String login;
        public String displayName;
        public String email;
        public List<String> groups;
        public Boolean enabled;
        public UserSourceType sourceType;
        public String userProfile;
        public String password;

        /**
         * Only login and displayName are filled, and the display name falls back to the login;
         * every other field stays null.
         */
        UIUser(UsersDAO.User u) {
            this.login = u.login;
            this.displayName = u.displayName != null ? u.displayName : u.login;
        }
    }

    /**
     * A user as the API shows and edits it. {@code password} and secret values are only read, never
     * shown; a secret given without a value keeps the value it has.
     */
    public static class APIUser {
        public String login;
        public String displayName;
        public String email;
        public List<String> groups;
        public Boolean enabled;
        public UserSourceType sourceType;
        public String userProfile;
        public String password;
        public List<CustomDatabaseProperty> secrets;
        public Long creationDate;
        public int activeWebSocketSesssions;

        public APIUser() {
        }

        /**
         * Copies only the login and display name; every other field is left at its default.
         */
        public APIUser(UIUser u) {
            login = u.login;
            displayName = u.displayName;
        }
    }

    /**
     * The user, or null if no user has that login, in the thread's transaction. The caller has checked
     * that the user may be shown (such as the owner of an object the caller reads), so nothing leaks.
     */
    public UIUser getUserOrNull_NoLeak(String login) {
        // A null login returns null without querying the DAO.
        UsersDAO.User u = login == null ? null : usersDAO.getOrNull(login);
        return u == null ? null : new UIUser(u);
    }

    /** The user as any user may see it; a login that is no user of the instance shows as itself. */
    public PublicUser getPublicUser(String login) {
        UsersDAO.User u = login == null ? null : usersDAO.getOrNull(login);
        // An unknown login, for example "alpha", gives PublicUser("alpha", "alpha", null); a null
        // login gives a PublicUser with all three values null.
        return u == null ? new PublicUser(login, login, null) : new PublicUser(u.login, u.displayName != null ? u.displayName : u.login, u.email);
    }

    /** The user; 404 if there is none. */
    public UIUser getUser_NoLeak(String login) {
        // There is no enabled check, so disabled users are returned too.
        return new UIUser(usersDAO.getMandatoryUnsafe(login));
    }

    /**
     * The users of the group (all when null), enabled ones only unless disabled ones are asked for by an
     * admin. Sensitive: source, licence profile, creation date; settings: the names of the secrets.
     */
    public List<APIUser> listAPIUsers_RestrictionCheck_WithSensitive(AuthCtx authCtx, String groupName, boolean withSensitive,
                                                                     boolean includeDisabled, boolean includeSettings) {
        // A non-admin who asks for disabled users still gets enabled users only.
        boolean disabledToo = includeDisabled && authCtx.isAdmin();
        // A null groupName keeps users of every group; otherwise a user must list that exact group
        // name.
        return usersDAO.listUsers().stream()
                .filter(u -> groupName == null || u.groups.contains(groupName))
                .filter(u -> u.enabled || disabledToo)
                .map(u -> toAPIUser(u, withSensitive, includeSettings)).toList();
    }

    public APIUser getUserForAPI_NoCheck_WithSensitive(AuthCtx authCtx, String login, boolean includeSettings) {
        // Sensitive fields are always included here; only the settings depend on includeSettings.
        return toAPIUser(usersDAO.getMandatoryUnsafe(login), true, includeSettings);
    }

    /** The user as the user sees itself. */
    public APIUser getUserForAPI_NoCheck_WithUserSensitive(String login) {
        return toAPIUser(usersDAO.getMandatoryUnsafe(login), true, true);
    }

    /** An enabled user as any caller may see it (admins see disabled ones too); 404 otherwise. */
    public APIUser getUserForAPI_RestrictionCheck_NoSensitive(AuthCtx authCtx, String login) {
        UsersDAO.User u = usersDAO.getMandatoryUnsafe(login);
        // A disabled user is hidden from non-admins with the same NotFoundException as a login
        // that does not exist, so the two cases look alike.
        if (!u.enabled && !authCtx.isAdmin()) throw new NotFoundException("User not found: " + login);
        return toAPIUser(u, false, false);
    }

    public List<UIUser> listUsersEnabledOnly_RestrictionCheck_NoLeak(AuthCtx authCtx) {
        return usersDAO.listUsers().stream().filter(u -> u.enabled).map(UIUser::new).toList();
    }

    public List<UIUser> listUsersWithDisabled_RestrictionCheck_NoLeak(AuthCtx authCtx) {
        // isAdmin is tested for each user: an admin gets every user, anyone else only the enabled
        // ones.
        return usersDAO.listUsers().stream().filter(u -> u.enabled || authCtx.isAdmin()).map(UIUser::new).toList();
    }

    /** No user of this instance is on a trial: per-user trials come with a licence, and none is installed. */
    public List<UIUser> listExpiredTrialUsers(AuthCtx authCtx) {
        // Returns a new mutable list on every call.
        return new ArrayList<>();
    }

    private APIUser toAPIUser(UsersDAO.User u, boolean withSensitive, boolean includeSettings) {
        APIUser a = new APIUser();
        a.login = u.login;
        a.displayName = u.displayName != null ? u.displayName : u.login;
        a.email = u.email;
        // The groups are copied, so changes to the returned list leave the DAO user unchanged.
        a.groups = new ArrayList<>(u.groups);
        a.enabled = u.enabled;
        // The source type, profile and creation date stay null unless sensitive fields are asked
        // for.
        if (withSensitive) {
            a.sourceType = u.sourceType;
            a.userProfile = u.userProfile;
            a.creationDate = u.creationDate;
        }
        // Only the names of the secrets are copied, never their values. A user without secrets
        // leaves the secrets list null rather than empty.
        if (includeSettings && u.secrets != null) {
            a.secrets = new ArrayList<>();
            for (CustomDatabaseProperty s : u.secrets) {
                CustomDatabaseProperty named = new CustomDatabaseProperty();
                named.name = s.name;
                a.secrets.add(named);
            }
        }
        return a;
    }

    /* Creation and edits */

    /** Creates the user in a transaction of its own, as the caller. */
    public void addUserAdmin_NT(UIUser user, AuthCtx authCtx) {
        // Validation runs inside the transaction, and any exception skips commit before
        // try-with-resources closes the transaction.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            if (StringUtils.isBlank(user.login)) throw new IllegalArgumentException("A user needs a login");
            // A duplicate login is rejected before anything is built.
            if (usersDAO.getOrNull(user.login) != null) throw new IllegalArgumentException("User already exists: " + user.login);
            UsersDAO.User u = new UsersDAO.User();
            u.login = user.login;
            u.displayName = user.displayName;
            u.email = user.email;
            // The groups are copied and each one is checked to exist; an unknown group throws
            // before createUser is called.
            u.groups = checkGroups(user.groups == null ? new ArrayList<>() : new ArrayList<>(user.groups));
            // A null enabled value means the user is created enabled; only an explicit false
            // disables it.
            u.enabled = user.enabled == null || user.enabled;
            u.sourceType = user.sourceType == null ? UserSourceType.LOCAL : user.sourceType;
            u.userProfile = user.userProfile;
            // Without a password no hash is set, as for users whose source authenticates them
            // elsewhere.
            if (user.password != null) u.passwordHash = hashPassword(user.password);
            u.creationDate = System.currentTimeMillis();
            usersDAO.createUser(u);
            t.commit("Created user " + user.login);
        }
    }

    /** Applies the fields the admin gives (others stay) to the user checked to exist. */
    public UserDiff editUserFromAPI_NoCheck(APIUser user, AuthCtx authCtx) {
        // Runs in the caller's transaction; this method opens none and does not commit.
        return edit(usersDAO.getMandatoryUnsafe(user.login), user, true);
    }

    /** Applies the fields the admin gives (others stay); 404 if there is no such user. */
    public UserDiff editUserFromAPIDiff_NoCheck(APIUser user, AuthCtx authCtx) {
        return edit(usersDAO.getMandatoryUnsafe(user.login), user, true);
    }

    /** Applies what a user may change of its own: display name, email, password and secrets. */
    public UserDiff editUserFromAPI_AllowedFieldsOnly(APIUser user, AuthCtx authCtx) {
        // With asAdmin false, groups, enabled, profile and source type are ignored even when
        // given.
        return edit(usersDAO.getMandatoryUnsafe(user.login), user, false);
    }

    private UserDiff edit(UsersDAO.User u, APIUser e, boolean asAdmin) {
        UserDiff diff = new UserDiff();
        // A null field means keep the current value, and an equal value adds no diff entry.
        if (e.displayName != null && !e.displayName.equals(u.displayName)) {
            diff.add("displayName", u.displayName, e.displayName);
            u.displayName = e.displayName;
        }
        if (e.email != null && !e.email.equals(u.email)) {
            diff.add("email", u.email, e.email);
            u.email = e.email;
        }
        // A given password always counts as a change, even if it is the same, because only its
        // hash is stored; the diff shows masks instead of values.
        if (e.password != null) {
            diff.add("password", "*", "*");
            u.passwordHash = hashPassword(e.password);
        }
        if (e.secrets != null) {
            // The diff lists secret names only, and is recorded whenever secrets are given, even
            // if they are unchanged.
            diff.add("secrets", names(u.secrets), names(e.secrets));
            // The given list replaces the whole list, so a stored secret missing from e.secrets is
            // dropped.
            u.secrets = mergeSecrets(u.secrets, e.secrets);
        }
        if (asAdmin) {
            if (e.groups != null && !e.groups.equals(u.groups)) {
                diff.add("groups", u.groups, e.groups);
                // An unknown group throws before saveUser, so this method saves nothing of the
                // edit in that case.
                u.groups = checkGroups(new ArrayList<>(e.groups));
            }
            if (e.enabled != null && e.enabled != u.enabled) {
                diff.add("enabled", u.enabled, e.enabled);
                u.enabled = e.enabled;
            }
            if (e.userProfile != null && !e.userProfile.equals(u.userProfile)) {
                diff.add("userProfile", u.userProfile, e.userProfile);
                u.userProfile = e.userProfile;
            }
            if (e.sourceType != null && e.sourceType != u.sourceType) {
                diff.add("sourceType", u.sourceType, e.sourceType);
                u.sourceType = e.sourceType;
            }
        }
        // The user is saved even when the diff is empty.
        usersDAO.saveUser(u);
        return diff;
    }

    private static List<String> names(List<CustomDatabaseProperty> secrets) {
        // Null gives an empty list, so the diff never holds null for secrets.
        return secrets == null ? List.of() : secrets.stream().map(s -> s.name).toList();
    }

    /** The given secrets, encrypted; one given without a value keeps the value it had. */
    private List<CustomDatabaseProperty> mergeSecrets(List<CustomDatabaseProperty> current, List<CustomDatabaseProperty> given) {
        List<CustomDatabaseProperty> ret = new ArrayList<>();
        for (CustomDatabaseProperty g : given) {
            // A blank name throws, which aborts the whole edit before saveUser.
            if (StringUtils.isBlank(g.name)) throw new IllegalArgumentException("A secret needs a name");
            CustomDatabaseProperty s = new CustomDatabaseProperty();
            s.name = g.name;
            // Example: current [a=X] and given [a with no value, b=pw] give [a=X, b=encrypt(pw)].
            // A new name given without a value ends up with a null value.
            if (g.value != null) {
                s.value = passwordEncryptionService.encrypt(g.value);
            } else if (current != null) {
                // The match is by exact name; if several stored secrets share a name, the first
                // one is used.
                s.value = current.stream().filter(c -> c.name.equals(g.name)).map(c -> c.value).findFirst().orElse(null);
            }
            ret.add(s);
        }
        return ret;
    }

    private List<String> checkGroups(List<String> groups) {
        for (String g : groups) {
            // An empty list passes; the first unknown group throws and nothing is returned.
            if (usersDAO.getGroupOrNull(g) == null) throw new IllegalArgumentException("No such group: " + g);
        }
        return groups;
    }

    /** Deletes the user and its personal API keys. */
    public void deleteUserAdmin(String login) {
        // Throws if the user does not exist, before any key is deleted.
        usersDAO.getMandatoryUnsafe(login);
        // The keys are iterated from a copy, so deleting keys does not change the list being
        // iterated.
        for (PersonalPublicAPIKey key : new ArrayList<>(publicAPIKeysService.getPersonalKeys())) {
            if (login.equals(key.user)) publicAPIKeysService.deletePersonalAPIKeyById(key.id);
        }
        // The keys go first, then the user, then the in-memory activity.
        usersDAO.deleteUser(login);
        activity.remove(login);
    }

    /** Salted PBKDF2 hash, as {@code salt:hash} in hex. */
    private static String hashPassword(String password) {
        // A new 16-byte random salt is drawn on every call, so the same password hashes
        // differently each time.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            // 100000 iterations and a 256-bit key give a 32-byte hash. The result has 32 hex
            // characters of salt, a colon and 64 hex characters of hash: 97 characters in all.
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 100000, 256)).getEncoded();
            return HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash);
        } catch (GeneralSecurityException e) {
            // The checked exception is wrapped in an unchecked one, so callers need no throws
            // clause.
            throw new IllegalStateException("Cannot hash the password", e);
        }
    }

    /* Groups */

    public List<UsersDAO.Group> listGroupsFull() {
        return usersDAO.listGroups();
    }

    /** The names of all groups, or only of the caller's. */
    public List<String> listGroupNames(AuthCtx authCtx, boolean onlyCallerGroups) {
        // With onlyCallerGroups false, the filter keeps every group name.
        return usersDAO.listGroups().stream().map(g -> g.name)
                .filter(n -> !onlyCallerGroups || authCtx.getGroups().contains(n)).toList();
    }

    public UsersDAO.Group getGroup(String name) {
        // Returns null for an unknown name, unlike getGroupMandatory.
        return usersDAO.getGroupOrNull(name);
    }

    public UsersDAO.Group getGroupMandatory(String name) {
        UsersDAO.Group g = usersDAO.getGroupOrNull(name);
        if (g == null) throw new NotFoundException("Group not found: " + name);
        return g;
    }

    public void addGroup(UsersDAO.Group group) {
        if (StringUtils.isBlank(group.name)) throw new IllegalArgumentException("A group needs a name");
        // A null ldapGroupNames list is stored as an empty list.
        if (group.ldapGroupNames == null) group.ldapGroupNames = new ArrayList<>();
        usersDAO.createGroup(group);
    }

    /** Replaces the group; the changed fields are in the diff. */
    public GroupDiff updateGroup(UsersDAO.Group group) {
        // Throws NotFoundException if the group does not exist, so an update can never create a
        // group.
        UsersDAO.Group before = getGroupMandatory(group.name);
        // The list is normalised before the comparison, so a null list against a stored empty one
        // does not show up as a change.
        if (group.ldapGroupNames == null) group.ldapGroupNames = new ArrayList<>();
        GroupDiff diff = new GroupDiff();
        // Compares every public field of Group by reflection, so fields added later are diffed
        // without code changes here.
        for (Field f : UsersDAO.Group.class.getFields()) {
            try {
                // Objects.equals treats two nulls as equal and never throws on null.
                if (!Objects.equals(f.get(before), f.get(group))) diff.add(f.getName(), f.get(before), f.get(group));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The group is saved even when nothing differs.
        usersDAO.saveGroup(group);
        return diff;
    }

    /** Deletes the group and takes its members out of it. */
    public void deleteGroup(AuthCtx authCtx, String name) {
        // Throws NotFoundException for an unknown group before anything is deleted.
        getGroupMandatory(name);
        usersDAO.deleteGroup(name);
    }

    /* Activity */

    /** Records that the user authenticated, successfully or not. */
    public void recordActivity(String login, boolean success) {
        // computeIfAbsent creates at most one entry per login, even when two authentications race.
        UserLastActivity a = activity.computeIfAbsent(login, UserLastActivity::new);
        long now = System.currentTimeMillis();
        if (success) {
            a.lastSuccessfulLogin = now;
            // A success also counts as session activity; a failure changes only lastFailedLogin
            // and leaves the other two times as they were.
            a.lastSessionActivity = now;
        } else {
            a.lastFailedLogin = now;
        }
    }

    /** The recorded activity by login (a copy the caller may change); with {@code successfulOnly}, of logins that authenticated. */
    public Map<String, UserLastActivity> getAllUsersActivity(boolean successfulOnly) {
        Map<String, UserLastActivity> ret = new HashMap<>();
        activity.forEach((login, a) -> {
            // A login whose lastSuccessfulLogin is 0 or less is left out when successfulOnly is
            // true; each kept entry is copied, so the caller cannot change the stored entry.
            if (!successfulOnly || a.lastSuccessfulLogin > 0) ret.put(login, copy(a));
        });
        return ret;
    }

    public UserLastActivity getUserLastActivity(String login) {
        UserLastActivity a = activity.get(login);
        // An unknown login gives a fresh activity for that login, never null.
        return a == null ? new UserLastActivity(login) : copy(a);
    }

    private static UserLastActivity copy(UserLastActivity a) {
        UserLastActivity c = new UserLastActivity(a.login);
        c.lastSuccessfulLogin = a.lastSuccessfulLogin;
        c.lastFailedLogin = a.lastFailedLogin;
        c.lastSessionActivity = a.lastSessionActivity;
        return c;
    }
}
