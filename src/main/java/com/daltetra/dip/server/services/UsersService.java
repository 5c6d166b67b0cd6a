package com.daltetra.dip.server.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.UsersDAO;

/**
 * The users of the instance, read in the thread's transaction.
 */
@Service
public class UsersService {
    @Autowired private UsersDAO usersDAO;

    /** The user of the instance's own user list; null if there is none by that login. */
    public UsersDAO.User getInternalUserOrNullUnsafe(String login) {
        return usersDAO.getOrNull(login);
    }
}
