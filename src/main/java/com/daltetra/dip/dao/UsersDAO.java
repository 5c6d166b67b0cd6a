/*
 * Keeps all users and groups of the instance in one JSON document and works out instance-wide
 * rights from it. Every call rereads the document through the thread's transaction. Mutators
 * change the whole document in memory and write all of it back through
 * TransactionContext.retrieveWrite, while reads use retrieve. Group membership is by name: a user
 * lists group names, and a right holds when an enabled user names a stored group that grants it.
 * getGroupPermissions folds those rights into a GroupPermissions, whose accessors add the admin
 * override.
 */
package com.daltetra.dip.dao;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.springframework.stereotype.Service;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The users and groups of the instance, stored in {@code config/users.json}; read and written in the
 * thread's transaction.
 */
@Service
public class UsersDAO {
    /**
     * The one document that every read and write here goes to.
     */
    static final String FILE = "users.json";

    /**
     * One account. A user's rights come from the names in groups, matched against stored Group
     * names; a name with no matching stored group grants nothing.
     */
    public static class User {
        public String login;
        public String displayName;
        public String email;
        /**
         * Names of the groups the user is in; deleteGroup strips a deleted group's name from here.
         */
        public List<String> groups = new ArrayList<>();
        /**
         * A disabled user is never admin and holds no group right, whatever its groups are.
         */
        public boolean enabled = true;
        /** The profile of the licence the user counts in. */
        public String userProfile;
        /**
         * New users are local unless the caller sets another source.
         */
        public UserSourceType sourceType = UserSourceType.LOCAL;
        /** Salted hash of the password of a local user, as {@code salt:hash} (hex). */
        public String passwordHash;
        /** The user's own secrets (values encrypted with the instance key). */
        public List<AbstractSQLConnection.CustomDatabaseProperty> secrets;
        public long creationDate;
    }

    /**
     * A named set of rights, matched by exact, case-sensitive name; createGroup refuses a second
     * group with the same name. Unlike every other right, mayCreateActiveWebContent starts true,
     * so a new group grants it until it is switched off.
     */
    public static class Group {
        public String name;
        public String description;
        /** Members of an admin group are administrators of the instance. */
        public boolean admin;
        /** Members of the group may create projects. */
        public boolean mayCreateProjects;
        /** Members of the group may create projects in the project deployer. */
        public boolean mayCreatePublishedProjects;
        /** Members of the group may create services in the API deployer. */
        public boolean mayCreatePublishedAPIServices;
        /** Members of the group may make connections of their own. */
        public boolean mayCreateAuthenticatedConnections;
        /** Members of the group may write code that runs in this program (project libraries, ...). */
        public boolean mayWriteSafeCode;
        /**
         * Rights with no comment work like the others: the right is granted when it is true on any
         * of an enabled user's stored groups.
         */
        public boolean mayCreateWorkspaces;
        public boolean mayShareToWorkspaces;
        public boolean mayCreateDataCollections;
        public boolean mayPublishToDataCollections;
        /** Members of the group may develop plugins (dev plugins, their files and git). */
        public boolean mayDevelopPlugins;
        /** Members of the group may create code envs. */
        public boolean mayCreateCodeEnvs;
        public boolean mayCreateClusters;
        /** Rights read by the settings-pages search. */
        public boolean mayCreateProjectsFromMacros;
        public boolean mayCreateProjectsFromTemplates;
        public boolean mayCreateProjectsFromDaltetraApps;
        public boolean mayManageCodeEnvs;
        public boolean mayManageUDM;
        public boolean mayEditLibFolders;
        public boolean mayWriteUnsafeCode;
        public boolean mayWriteInRootProjectFolder;
        public boolean mayViewIndexedHiveConnections;
        public boolean mayMoveProjects;
        public boolean mayCreateCodeStudioTemplates;
        public boolean mayManageCodeStudioTemplates;
        public boolean mayManageClusters;
        /** Members of the group may make content that runs in the browsers of others (code studios, webapps). */
        public boolean mayCreateActiveWebContent = true;
        /** Users provisioned or synchronized from LDAP who are in one of these LDAP groups are in this group. */
        public List<String> ldapGroupNames = new ArrayList<>();

        /**
         * Only the group's own flag; whether a user is admin is decided by UsersDAO.isAdmin, which
         * also needs the user to be enabled.
         */
        public boolean isAdmin() {
            return admin;
        }
    }

    /**
     * The shape of the stored document. Both lists start empty, so a UsersFile made here for a
     * null read has no users and no groups.
     */
    static class UsersFile {
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
    }

    /**
     * A null result becomes an empty UsersFile, so lookups then find nothing and the first create
     * writes a fresh document holding just that entry.
     */
    private UsersFile read() {
        Transaction t = TransactionContext.retrieve();
        UsersFile f = t.readObjectUnsafe(FILE, UsersFile.class);
        return f == null ? new UsersFile() : f;
    }

    /**
     * Linear scan by exact login; the first match wins, and the result is null when none matches.
     */
    public User getOrNull(String login) {
        return read().users.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    /**
     * The users as read, disabled ones included; nothing is filtered.
     */
    public List<User> listUsers() {
        return read().users;
    }

    public List<Group> listGroups() {
        return read().groups;
    }

    /**
     * Like getOrNull, but an unknown login becomes a NotFoundException that names it.
     */
    public User getMandatoryUnsafe(String login) {
        User u = getOrNull(login);
        if (u == null) throw new NotFoundException("User not found: " + login);
        return u;
    }

    /**
     * Exact, case-sensitive match on name; null when no stored group has it.
     */
    public Group getGroupOrNull(String name) {
        return read().groups.stream().filter(g -> g.name.equals(name)).findFirst().orElse(null);
    }

    /** Replaces the stored user of the same login. */
    public void saveUser(User user) {
        // Matches by login: if no stored user has user.login, replaceAll changes nothing and the
        // document is written back as it was, so new users have to go through createUser.
        UsersFile f = read();
        f.users.replaceAll(u -> u.login.equals(user.login) ? user : u);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    public void deleteUser(String login) {
        UsersFile f = read();
        // Every entry with the login is removed; an unknown login leaves the document as it was,
        // and the write still happens.
        f.users.removeIf(u -> u.login.equals(login));
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Replaces the stored group of the same name. */
    public void saveGroup(Group group) {
        UsersFile f = read();
        // As in saveUser, an unknown name changes nothing; only createGroup adds groups.
        f.groups.replaceAll(g -> g.name.equals(group.name) ? group : g);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Deletes the group and takes its members out of it. */
    public void deleteGroup(String name) {
        UsersFile f = read();
        f.groups.removeIf(g -> g.name.equals(name));
        // List.remove drops only the first occurrence of the name from each user's groups; the
        // users themselves stay, only their membership changes.
        f.users.forEach(u -> u.groups.remove(name));
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Whether the user is enabled and in an admin group. */
    public boolean isAdmin(User user) {
        // A disabled user is refused before the document is read.
        if (!user.enabled) return false;
        // True when any stored group with admin set is named in user.groups; for example, groups
        // ["analysts", "ops"] with only ops marked admin gives true.
        return read().groups.stream().anyMatch(g -> g.admin && user.groups.contains(g.name));
    }

    /** The global permissions the user gets from the groups the user is in. */
    /** What the user may do on the instance, from the groups the user is in. */
    public GroupPermissions getGroupPermissions(User user) {
        // Each right is looked up separately, and each lookup rereads the document. Admin is kept
        // apart and is not folded into the plain fields: for an admin whose groups set no other
        // right, p.mayCreateProjects stays false while p.mayCreateProjects() returns true.
        GroupPermissions p = new GroupPermissions();
        p.admin = isAdmin(user);
        p.mayCreateProjects = hasGroupPermission(user, g -> g.mayCreateProjects);
        p.mayCreatePublishedProjects = hasGroupPermission(user, g -> g.mayCreatePublishedProjects);
        p.mayCreatePublishedAPIServices = hasGroupPermission(user, g -> g.mayCreatePublishedAPIServices);
        p.mayWriteSafeCode = hasGroupPermission(user, g -> g.mayWriteSafeCode);
        p.mayCreateWorkspaces = hasGroupPermission(user, g -> g.mayCreateWorkspaces);
        p.mayShareToWorkspaces = hasGroupPermission(user, g -> g.mayShareToWorkspaces);
        p.mayCreateDataCollections = hasGroupPermission(user, g -> g.mayCreateDataCollections);
        p.mayPublishToDataCollections = hasGroupPermission(user, g -> g.mayPublishToDataCollections);
        p.mayDevelopPlugins = hasGroupPermission(user, g -> g.mayDevelopPlugins);
        p.mayCreateCodeEnvs = hasGroupPermission(user, g -> g.mayCreateCodeEnvs);
        p.mayCreateClusters = hasGroupPermission(user, g -> g.mayCreateClusters);
        p.mayManageClusters = hasGroupPermission(user, g -> g.mayManageClusters);
        // Groups default this right to true, so an enabled user in any stored group gets it unless
        // all of that user's groups have it turned off.
        p.mayCreateActiveWebContent = hasGroupPermission(user, g -> g.mayCreateActiveWebContent);
        p.mayCreateAuthenticatedConnections = hasGroupPermission(user, g -> g.mayCreateAuthenticatedConnections);
        p.mayCreateProjectsFromMacros = hasGroupPermission(user, g -> g.mayCreateProjectsFromMacros);
        p.mayCreateProjectsFromTemplates = hasGroupPermission(user, g -> g.mayCreateProjectsFromTemplates);
        p.mayCreateProjectsFromDaltetraApps = hasGroupPermission(user, g -> g.mayCreateProjectsFromDaltetraApps);
        p.mayManageCodeEnvs = hasGroupPermission(user, g -> g.mayManageCodeEnvs);
        p.mayManageUDM = hasGroupPermission(user, g -> g.mayManageUDM);
        p.mayEditLibFolders = hasGroupPermission(user, g -> g.mayEditLibFolders);
        p.mayWriteUnsafeCode = hasGroupPermission(user, g -> g.mayWriteUnsafeCode);
        p.mayWriteInRootProjectFolder = hasGroupPermission(user, g -> g.mayWriteInRootProjectFolder);
        p.mayViewIndexedHiveConnections = hasGroupPermission(user, g -> g.mayViewIndexedHiveConnections);
        p.mayMoveProjects = hasGroupPermission(user, g -> g.mayMoveProjects);
        p.mayCreateCodeStudioTemplates = hasGroupPermission(user, g -> g.mayCreateCodeStudioTemplates);
        p.mayManageCodeStudioTemplates = hasGroupPermission(user, g -> g.mayManageCodeStudioTemplates);
        return p;
    }

    /** Instance-wide rights, of a user's groups or of a global API key; an admin has them all. */
    public static class GroupPermissions {
        /**
         * Set only when the user is enabled and in an admin group. Every accessor below ORs it in,
         * but the plain fields do not.
         */
        public boolean admin;
        public boolean mayCreateProjects;
        public boolean mayCreatePublishedProjects;
        public boolean mayCreatePublishedAPIServices;
        public boolean mayWriteSafeCode;
        public boolean mayCreateWorkspaces;
        public boolean mayShareToWorkspaces;
        public boolean mayCreateDataCollections;
        public boolean mayPublishToDataCollections;
        public boolean mayDevelopPlugins;
        public boolean mayCreateCodeEnvs;
        public boolean mayCreateClusters;
        public boolean mayManageClusters;
        /**
         * Unlike the field in Group, this one starts false; getGroupPermissions sets it from the
         * groups.
         */
        public boolean mayCreateActiveWebContent;
        /** May make connections of their own (which they own), and see, save and test those. */
        public boolean mayCreateAuthenticatedConnections;
        public boolean mayCreateProjectsFromMacros;
        public boolean mayCreateProjectsFromTemplates;
        public boolean mayCreateProjectsFromDaltetraApps;
        public boolean mayManageCodeEnvs;
        public boolean mayManageUDM;
        public boolean mayEditLibFolders;
        public boolean mayWriteUnsafeCode;
        public boolean mayWriteInRootProjectFolder;
        public boolean mayViewIndexedHiveConnections;
        public boolean mayMoveProjects;
        public boolean mayCreateCodeStudioTemplates;
        public boolean mayManageCodeStudioTemplates;

        /**
         * Same value as the field, with no further override.
         */
        public boolean isAdmin() {
            return admin;
        }

        /**
         * This accessor and each one below return true for an admin whatever the field holds, so a
         * false field with admin set still grants the right.
         */
        public boolean mayCreateAuthenticatedConnections() {
            return admin || mayCreateAuthenticatedConnections;
        }

        public boolean mayCreateProjects() {
            return admin || mayCreateProjects;
        }

        public boolean mayCreatePublishedProjects() {
            return admin || mayCreatePublishedProjects;
        }

        public boolean mayCreatePublishedAPIServices() {
            return admin || mayCreatePublishedAPIServices;
        }

        public boolean mayWriteSafeCode() {
            return admin || mayWriteSafeCode;
        }

        public boolean mayCreateWorkspaces() {
            return admin || mayCreateWorkspaces;
        }

        public boolean mayShareToWorkspaces() {
            return admin || mayShareToWorkspaces;
        }

        public boolean mayCreateDataCollections() {
            return admin || mayCreateDataCollections;
        }

        public boolean mayPublishToDataCollections() {
            return admin || mayPublishToDataCollections;
        }

        public boolean mayDevelopPlugins() {
            return admin || mayDevelopPlugins;
        }

        public boolean mayCreateCodeEnvs() {
            return admin || mayCreateCodeEnvs;
        }

        public boolean mayCreateClusters() {
            return admin || mayCreateClusters;
        }

        public boolean mayManageClusters() {
            return admin || mayManageClusters;
        }

        public boolean mayCreateActiveWebContent() {
            return admin || mayCreateActiveWebContent;
        }

        public boolean mayCreateProjectsFromMacros() {
            return admin || mayCreateProjectsFromMacros;
        }

        public boolean mayCreateProjectsFromTemplates() {
            return admin || mayCreateProjectsFromTemplates;
        }

        public boolean mayCreateProjectsFromDaltetraApps() {
            return admin || mayCreateProjectsFromDaltetraApps;
        }

        public boolean mayManageCodeEnvs() {
            return admin || mayManageCodeEnvs;
        }

        public boolean mayManageUDM() {
            return admin || mayManageUDM;
        }

        public boolean mayEditLibFolders() {
            return admin || mayEditLibFolders;
        }

        public boolean mayWriteUnsafeCode() {
            return admin || mayWriteUnsafeCode;
        }

        public boolean mayWriteInRootProjectFolder() {
            return admin || mayWriteInRootProjectFolder;
        }

        public boolean mayViewIndexedHiveConnections() {
            return admin || mayViewIndexedHiveConnections;
        }

        public boolean mayMoveProjects() {
            return admin || mayMoveProjects;
        }

        public boolean mayCreateCodeStudioTemplates() {
            return admin || mayCreateCodeStudioTemplates;
        }

        public boolean mayManageCodeStudioTemplates() {
            return admin || mayManageCodeStudioTemplates;
        }
    }

    /**
     * Refuses a duplicate name with IllegalArgumentException before anything is written. The group
     * is stored as given, with no check of its rights.
     */
    public void createGroup(Group group) {
        UsersFile f = read();
        if (f.groups.stream().anyMatch(g -> g.name.equals(group.name))) {
            throw new IllegalArgumentException("Group already exists: " + group.name);
        }
        f.groups.add(group);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /**
     * Same duplicate check by login. Fields such as passwordHash and groups are stored as given,
     * and the group names are not checked against the stored groups.
     */
    public void createUser(User user) {
        UsersFile f = read();
        if (f.users.stream().anyMatch(u -> u.login.equals(user.login))) {
            throw new IllegalArgumentException("User already exists: " + user.login);
        }
        f.users.add(user);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Whether the user is enabled and in a group that has the right. */
    private boolean hasGroupPermission(User user, Predicate<Group> right) {
        // Used for every right except admin. The group has to be both named in user.groups and
        // stored: a user who names a group that was never created gets nothing from it.
        if (!user.enabled) return false;
        return read().groups.stream().anyMatch(g -> user.groups.contains(g.name) && right.test(g));
    }
}
