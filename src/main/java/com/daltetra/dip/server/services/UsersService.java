package com.daltetra.dip.server.services;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.model.PublicUser;

/**
 * The users of the instance, read in the thread's transaction, and as shown to other users.
 */
@Service
public class UsersService {
    @Autowired private UsersDAO usersDAO;

    /** The user of the instance's own user list; null if there is none by that login. */
    public UsersDAO.User getInternalUserOrNullUnsafe(String login) {
        return usersDAO.getOrNull(login);
    }

    /** The enabled users of the instance, in the thread's transaction. */
    public List<UsersDAO.User> listUsersInternalUnsafeEnabledOnly() {
        return usersDAO.listUsers().stream().filter(u -> u.enabled).toList();
    }

    /** A user as other users see it. */
    public static class UIUser {
        public String login;
        public String displayName;

        UIUser(UsersDAO.User u) {
            this.login = u.login;
            this.displayName = u.displayName != null ? u.displayName : u.login;
        }
    }

    /**
     * The user, or null if no user has that login, in the thread's transaction. The caller has checked
     * that the user may be shown (such as the owner of an object the caller reads), so nothing leaks.
     */
    public UIUser getUserOrNull_NoLeak(String login) {
        UsersDAO.User u = login == null ? null : usersDAO.getOrNull(login);
        return u == null ? null : new UIUser(u);
    }

    /** The user as any user may see it; a login that is no user of the instance shows as itself. */
    public PublicUser getPublicUser(String login) {
        UsersDAO.User u = login == null ? null : usersDAO.getOrNull(login);
        return u == null ? new PublicUser(login, login, null) : new PublicUser(u.login, u.displayName != null ? u.displayName : u.login, u.email);
    }
}
