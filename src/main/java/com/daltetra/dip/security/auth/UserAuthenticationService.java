/*
 * Reads users and groups from the LDAP directory of the general settings, tells how each matches
 * the instance's users, creates instance users from it and refreshes existing ones. ldapSettings
 * rejects every source but LDAP and also a disabled or URL-less setting, and connect opens a fresh
 * connection for each operation, which that operation closes. search builds the user filter and
 * runs one group search per user, and searchOne narrows it to one exact login. mappedGroups, which
 * needs an open transaction, turns directory group names into instance groups.
 */
package com.daltetra.dip.security.auth;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPURL;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.util.ssl.SSLUtil;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Users from outside directories: fetched, provisioned as users of the instance, and synchronized.
 * The LDAP directory is that of the general setting {@code ldapSettings}; other sources have no
 * directory this program reaches.
 */
@Service
public class UserAuthenticationService {
    static DKULogger logger = DKULogger.getLogger("dku.security.auth");

    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    /** Whether a login is a user, an enabled one, and whether unknown logins become users when they log in. */
    public static class UserAuthInfo {
        public boolean exists;
        public boolean enabled;
        public boolean provisioningAtLogin;
    }

    public static class FetchUsersResult {
        public Set<ExternalUser> users = new LinkedHashSet<>();
    }

    /** The sources that make users of those who log in without being ones. */
    public List<UserSourceType> getSuppliersForProvisioningAtLoginTime() {
        LdapSettings s = generalSettingsDAO.getUnsafeAutoTXN().ldapSettings;
        // Only LDAP can be listed, and only when the setting exists with both enabled and
        // autoImportUsers set; a missing setting gives an empty list, and unlike ldapSettings a
        // blank URL is not checked.
        return s != null && s.enabled && s.autoImportUsers ? List.of(UserSourceType.LDAP) : List.of();
    }

    public FetchUsersResult fetchUsers(UserSourceType type, UserQueryFilter filter) throws ServerAuthenticationFailure {
        // Searches on a connection of its own and closes it before opening the read transaction,
        // so the directory connection is never held while instance users are read. Login and email
        // narrow the LDAP search itself; groupName is only checked afterwards.
        LdapSettings s = ldapSettings(type);
        FetchUsersResult ret = new FetchUsersResult();
        List<ExternalUser> found;
        try (LDAPConnection c = connect(s)) {
            found = search(c, s, filter.login, filter.email);
        }
        try (Transaction t = transactionService.beginRead()) {
            for (ExternalUser u : found) {
                // The group name is matched against directory group names, not instance groups;
                // with groups disabled every user's set is empty, so any group name drops all
                // results.
                if (filter.groupName != null && !u.sourceGroupNames.contains(filter.groupName)) continue;
                UsersDAO.User existing = usersDAO.getOrNull(u.login);
                // NOT_PROVISIONED when no instance user has the login, PROVISIONED when one does
                // and came from LDAP, and PROVISIONED_FROM_OTHER_SOURCE when the login belongs to
                // a user of any other source, whom provisionUsers would skip as existing.
                u.status = existing == null ? ExternalUser.Status.NOT_PROVISIONED
                        : existing.sourceType == UserSourceType.LDAP ? ExternalUser.Status.PROVISIONED : ExternalUser.Status.PROVISIONED_FROM_OTHER_SOURCE;
                // Maps directory groups to instance groups while the read transaction is open, as
                // mappedGroups requires.
                u.groups = mappedGroups(u.sourceGroupNames);
                ret.users.add(u);
            }
        }
        return ret;
    }

    /** The names of the directory's groups, sorted. */
    public List<String> fetchGroups(UserSourceType type) throws ServerAuthenticationFailure {
        // The type and setting are validated before enableGroups is read, so an unsupported type
        // fails even when groups are off.
        LdapSettings s = ldapSettings(type);
        Set<String> names = new TreeSet<>();
        if (!s.enableGroups) return new ArrayList<>();
        try (LDAPConnection c = connect(s)) {
            for (SearchResultEntry e : c.search(baseDN(s), SearchScope.SUB, s.allGroupFilter, s.groupNameAttribute).getSearchEntries()) {
                String name = e.getAttributeValue(s.groupNameAttribute);
                if (name != null) names.add(name);
            }
        } catch (LDAPException e) {
            throw new ServerAuthenticationFailure("Cannot list LDAP groups: " + e.getMessage(), e);
        }
        return new ArrayList<>(names);
    }

    /** Makes users of the given ones, as the directory has them now. */
    public InfoMessage.InfoMessages provisionUsers(UserSourceType type, Set<UserAttributes> users) {
        InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
        // ldapSettings validates the type before the connection and then the write transaction
        // open, so an unsupported type or disabled setting fails before any transaction starts;
        // both close on exit, the transaction first.
        try (LDAPConnection c = connect(ldapSettings(type));
             RWTransaction t = transactionService.beginWriteAsLoggedInUser(currentCaller())) {
            LdapSettings s = ldapSettings(type);
            int created = 0;
            for (UserAttributes given : users == null ? Set.<UserAttributes>of() : users) {
                // A login already present from any source is left untouched with a warning, so
                // provisioning never overwrites a user.
                if (usersDAO.getOrNull(given.login) != null) {
                    msgs.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "User already exists", given.login));
                    continue;
                }
                // Only the login of the given attributes is used; names, email and groups are read
                // again from the directory.
                ExternalUser u = searchOne(c, s, given.login);
                if (u == null) {
                    msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "User not found in LDAP", given.login));
                    continue;
                }
                UsersDAO.User nu = new UsersDAO.User();
                nu.login = u.login;
                nu.displayName = u.displayName;
                nu.email = u.email;
                nu.groups = mappedGroups(u.sourceGroupNames);
                nu.sourceType = UserSourceType.LDAP;
                nu.userProfile = s.defaultUserProfile;
                nu.creationDate = System.currentTimeMillis();
                usersDAO.createUser(nu);
                created++;
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "User provisioned", u.login + " in groups " + nu.groups));
            }
            // Commits only if a user was created; a run of only warnings and errors, or one cut
            // short by a lookup failure, reaches no commit.
            if (created > 0) t.commit("Provisioned " + created + " users from LDAP");
        } catch (ServerAuthenticationFailure e) {
            // Only ServerAuthenticationFailure becomes a fatal message; other exceptions
            // propagate.
            msgs.addMessage(InfoMessage.fatal("Cannot provision users", e.getMessage()));
        }
        return msgs;
    }

    /** Updates names, email and LDAP-mapped groups of the users (all LDAP users when null) from the directory. */
    public InfoMessage.InfoMessages explicitOnDemandSync(List<String> logins) {
        InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(currentCaller())) {
            // A null list syncs every instance user whose source is LDAP; an empty list syncs
            // nothing and commits nothing.
            List<String> toSync = logins != null ? logins
                    : usersDAO.listUsers().stream().filter(u -> u.sourceType == UserSourceType.LDAP).map(u -> u.login).toList();
            LdapSettings s = null;
            LDAPConnection c = null;
            int synced = 0;
            try {
                for (String login : toSync) {
                    UsersDAO.User u = usersDAO.getOrNull(login);
                    if (u == null) {
                        msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "No such user", login));
                        continue;
                    }
                    if (u.sourceType != UserSourceType.LDAP) {
                        msgs.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "User not synchronized", login + " is a " + u.sourceType + " user"));
                        continue;
                    }
                    // The connection opens lazily at the first LDAP user, so a list of only
                    // unknown or non-LDAP logins never validates the LDAP setting or reaches the
                    // directory.
                    if (c == null) {
                        s = ldapSettings(UserSourceType.LDAP);
                        c = connect(s);
                    }
                    ExternalUser e = searchOne(c, s, login);
                    if (e == null) {
                        msgs.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "User not found in LDAP", login));
                        continue;
                    }
                    List<String> groups = new ArrayList<>();
                    // Keeps the user's groups that have no LDAP mapping, including names that are
                    // no longer groups, and drops mapped ones, whose membership the directory now
                    // decides. E.g. groups [analysts, ldap-devs] where only ldap-devs has LDAP
                    // names, with directory groups mapping to [ldap-ops], become [analysts,
                    // ldap-ops].
                    for (String g : u.groups) {
                        UsersDAO.Group group = usersDAO.getGroupOrNull(g);
                        if (group == null || group.ldapGroupNames == null || group.ldapGroupNames.isEmpty()) groups.add(g);
                    }
                    for (String g : mappedGroups(e.sourceGroupNames)) if (!groups.contains(g)) groups.add(g);
                    // Display name and email take the directory's values as they are, including
                    // null when the entry lacks the attribute.
                    u.displayName = e.displayName;
                    u.email = e.email;
                    u.groups = groups;
                    usersDAO.saveUser(u);
                    synced++;
                    msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "User synchronized", login + " in groups " + groups));
                }
            } finally {
                // The connection closes even when a lookup throws, before the transaction commits
                // or closes.
                if (c != null) c.close();
            }
            if (synced > 0) t.commit("Synchronized " + synced + " users from LDAP");
        } catch (ServerAuthenticationFailure e) {
            msgs.addMessage(InfoMessage.fatal("Cannot synchronize users", e.getMessage()));
        }
        return msgs;
    }

    private static AuthCtx currentCaller() {
        // The AuthCtx of the future thread running this call; on any other thread null, which is
        // passed to beginWriteAsLoggedInUser as is.
        return Thread.currentThread() instanceof FutureThreadBase<?> f ? f.getAuthCtx() : null;
    }

    private LdapSettings ldapSettings(UserSourceType type) throws ServerAuthenticationFailure {
        // Fetching, listing and provisioning start here, so any source but LDAP, and an LDAP
        // setting that is missing, disabled or has a blank URL, fails as
        // ServerAuthenticationFailure before a connection is tried.
        if (type != UserSourceType.LDAP) {
            throw new ServerAuthenticationFailure("No directory of type " + type + " is reachable from this instance");
        }
        LdapSettings s = generalSettingsDAO.getUnsafeAutoTXN().ldapSettings;
        if (s == null || !s.enabled || StringUtils.isBlank(s.url)) {
            throw new ServerAuthenticationFailure("LDAP is not enabled in the general settings (ldapSettings)");
        }
        return s;
    }

    private static String baseDN(LdapSettings s) throws ServerAuthenticationFailure {
        try {
            return new LDAPURL(s.url).getBaseDN().toString();
        } catch (LDAPException e) {
            throw new ServerAuthenticationFailure("Invalid LDAP URL " + s.url + ": " + e.getMessage(), e);
        }
    }

    private LDAPConnection connect(LdapSettings s) throws ServerAuthenticationFailure {
        try {
            LDAPURL url = new LDAPURL(s.url);
            // An SSL socket factory is used only for the ldaps scheme; any other scheme connects
            // without TLS.
            LDAPConnection c = "ldaps".equals(url.getScheme()) ? new LDAPConnection(new SSLUtil().createSSLSocketFactory()) : new LDAPConnection();
            try {
                c.connect(url.getHost(), url.getPort());
                // Binds only when a bind DN is set, otherwise the connection stays anonymous; the
                // password is decrypted only when it is stored encrypted.
                if (StringUtils.isNotBlank(s.bindDN)) c.bind(s.bindDN, passwordEncryptionService.decryptIfEncrypted(s.bindPassword));
            } catch (LDAPException e) {
                // A failed connect or bind closes the connection before rethrowing, so only a
                // connected, bound connection leaves this method, and the caller then owns closing
                // it.
                c.close();
                throw e;
            }
            return c;
        } catch (LDAPException | GeneralSecurityException e) {
            throw new ServerAuthenticationFailure("Cannot connect to the LDAP server " + s.url + ": " + e.getMessage(), e);
        }
    }

    /** Users of the user filter ({@code login} null: all), with that email when given, with their LDAP groups. */
    private List<ExternalUser> search(LDAPConnection c, LdapSettings s, String login, String email) throws ServerAuthenticationFailure {
        // Filter.encodeValue escapes the login so its characters cannot change the filter: a login
        // a*b is searched literally as a\2ab. A null login becomes an unescaped wildcard matching
        // every user the filter admits.
        String filter = s.userFilter.replace("{USERNAME}", login == null ? "*" : Filter.encodeValue(login));
        // An email e wraps the filter as (&filter(mail=e)) with the default attribute, escaped the
        // same way.
        if (email != null) filter = "(&" + filter + "(" + s.emailAttribute + "=" + Filter.encodeValue(email) + "))";
        List<ExternalUser> ret = new ArrayList<>();
        try {
            for (SearchResultEntry e : c.search(baseDN(s), SearchScope.SUB, filter, s.loginAttribute, s.displayNameAttribute, s.emailAttribute).getSearchEntries()) {
                ExternalUser u = new ExternalUser();
                u.login = e.getAttributeValue(s.loginAttribute);
                if (u.login == null) continue;
                u.displayName = e.getAttributeValue(s.displayNameAttribute);
                u.email = e.getAttributeValue(s.emailAttribute);
                u.sourceType = UserSourceType.LDAP;
                if (s.enableGroups) {
                    // One group search per user, with {USERDN} and {USERNAME} replaced by the
                    // escaped DN and login, so listing N users takes N+1 searches, and any LDAP
                    // failure among them aborts the whole result.
                    String groupFilter = s.groupFilter.replace("{USERDN}", Filter.encodeValue(e.getDN())).replace("{USERNAME}", Filter.encodeValue(u.login));
                    for (SearchResultEntry g : c.search(baseDN(s), SearchScope.SUB, groupFilter, s.groupNameAttribute).getSearchEntries()) {
                        String name = g.getAttributeValue(s.groupNameAttribute);
                        if (name != null) u.sourceGroupNames.add(name);
                    }
                }
                ret.add(u);
            }
        } catch (LDAPException e) {
            throw new ServerAuthenticationFailure("LDAP search failed: " + e.getMessage(), e);
        }
        return ret;
    }

    private ExternalUser searchOne(LDAPConnection c, LdapSettings s, String login) throws ServerAuthenticationFailure {
        // A blank login returns null without searching, which also keeps it from becoming a
        // wildcard.
        if (StringUtils.isBlank(login)) return null;
        // The filter may match several entries; only one whose login attribute equals the login
        // exactly, case included, is kept, so an entry reading Ann does not match ann.
        return search(c, s, login, null).stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    /** The groups of the instance that one of the LDAP groups maps to, in the thread's transaction. */
    private List<String> mappedGroups(Set<String> ldapGroups) {
        List<String> ret = new ArrayList<>();
        // Scans every instance group once: a group is added when any of its LDAP names is in the
        // set, so a user in two directory groups mapped to one instance group gets it once, in
        // listGroups order.
        for (UsersDAO.Group g : usersDAO.listGroups()) {
            if (g.ldapGroupNames != null && g.ldapGroupNames.stream().anyMatch(ldapGroups::contains)) ret.add(g.name);
        }
        return ret;
    }
}
