package com.daltetra.dip.server.services;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.utils.DKULogger;

/**
 * Reads and saves the instance-wide settings in the thread's transaction (a write one to save).
 */
@Service
public class GeneralSettingsService {
    static DKULogger logger = DKULogger.getLogger("dku.settings");

    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    public GeneralSettingsDAO.GeneralSettings read() {
        return generalSettingsDAO.read();
    }

    /** Saves the settings; the event tells what they replaced. */
    public GeneralSettingsChangedEvent save(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings) {
        logger.info("General settings saved by " + (authCtx == null ? "the system" : authCtx.getIdentifier()));
        GeneralSettingsDAO.GeneralSettings before = generalSettingsDAO.getUnsafe();
        generalSettingsDAO.save(settings);
        return new GeneralSettingsChangedEvent(before, settings);
    }
}
