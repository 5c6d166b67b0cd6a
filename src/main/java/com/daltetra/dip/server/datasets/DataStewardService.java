/*
 * Works out a dataset's data steward: the login chosen for it, else the last author of its
 * creation tag. It can also load the default steward as a public user, returning null instead of
 * failing.
 */
package com.daltetra.dip.server.datasets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.utils.DKULogger;

/**
 * The data steward of a dataset: the user chosen for it, or by default the user who made it.
 */
@Service
public class DataStewardService {
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.steward");

    @Autowired private UsersService usersService;

    /** The login of the user who made the dataset; null when not known. */
    public static String getDefaultDataStewardLogin(SerializedDataset sd) {
        // No creation tag means no default; otherwise the tag's last author is taken, which may
        // itself be null.
        return sd.creationTag == null ? null : sd.creationTag.getLastAuthor();
    }

    /** The chosen data steward's login, else the default one's; null when there is neither. */
    public static String getDataStewardLoginOrDefault(SerializedDataset sd) {
        // A chosen steward always wins, even over a different default; only a null choice falls
        // back.
        return sd.getDataSteward() != null ? sd.getDataSteward() : getDefaultDataStewardLogin(sd);
    }

    /** The default data steward, read in the thread's transaction; null when there is none or it cannot be read. */
    public PublicUser getDefaultDataStewardUser_safe(SerializedDataset sd) {
        String login = getDefaultDataStewardLogin(sd);
        // Skips the user lookup when there is no login.
        if (login == null) return null;
        try {
            return usersService.getPublicUser(login);
        } catch (Exception e) {
            logger.warn("Cannot read default data steward " + login + " of dataset " + sd.getFullName(), e);
            return null;
        }
    }
}
