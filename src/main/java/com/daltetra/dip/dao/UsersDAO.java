package com.daltetra.dip.dao;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * The users and groups of the instance, stored in {@code config/users.json}; read and written in the
 * thread's transaction.
 */
@Service
public class UsersDAO {
    static final String FILE = "users.json";

    public static class User {
        public String login;
        public String displayName;
        public String email;
        public List<String> groups = new ArrayList<>();
        public boolean enabled = true;
    }

    public static class Group {
        public String name;
        public String description;
        /** Members of an admin group are administrators of the instance. */
        public boolean admin;
        /** Members of the group may create projects. */
        public boolean mayCreateProjects;
    }

    static class UsersFile {
        List<User> users = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
    }

    private UsersFile read() {
        Transaction t = TransactionContext.retrieve();
        UsersFile f = t.readObjectUnsafe(FILE, UsersFile.class);
        return f == null ? new UsersFile() : f;
    }

    public User getOrNull(String login) {
        return read().users.stream().filter(u -> u.login.equals(login)).findFirst().orElse(null);
    }

    /** Whether the user is enabled and in an admin group. */
    public boolean isAdmin(User user) {
        if (!user.enabled) return false;
        return read().groups.stream().anyMatch(g -> g.admin && user.groups.contains(g.name));
    }

    public void createGroup(Group group) {
        UsersFile f = read();
        if (f.groups.stream().anyMatch(g -> g.name.equals(group.name))) {
            throw new IllegalArgumentException("Group already exists: " + group.name);
        }
        f.groups.add(group);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    public void createUser(User user) {
        UsersFile f = read();
        if (f.users.stream().anyMatch(u -> u.login.equals(user.login))) {
            throw new IllegalArgumentException("User already exists: " + user.login);
        }
        f.users.add(user);
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    public Group getGroupOrNull(String name) {
        return read().groups.stream().filter(g -> g.name.equals(name)).findFirst().orElse(null);
    }
}
