/*
 * Reads go straight to the DAO, and getConfigurationInternal copies only the event-server flag
 * into an AppConfig, ignoring the request and response it is given. A save reads the settings held
 * before, encrypts the sign-in secrets of the new ones unless their security block turns that off,
 * and passes them to the DAO. It then returns an event that carries both the previous and the new
 * settings objects, so listeners can compare them.
 */
package com.daltetra.dip.server.services;

import java.io.IOException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.utils.DKULogger;

/**
 * Reads and saves the instance-wide settings in the thread's transaction (a write one to save).
 */
@Service
public class GeneralSettingsService {
    static DKULogger logger = DKULogger.getLogger("dku.settings");

    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private PasswordEncryptionService passwordEncryptionService;

    /** What the UI is told of the instance's configuration. */
    public static class AppConfig {
        public boolean eventServerEnabled;
    }

    /** The configuration as the calling user sees it, read in the thread's transaction. */
    public AppConfig getConfigurationInternal(HttpServletRequest req, HttpServletResponse resp) {
        AppConfig ret = new AppConfig();
        // The flag is read from the settings object that getUnsafe returns in the thread's
        // transaction.
        ret.eventServerEnabled = generalSettingsDAO.getUnsafe().eventServerSettings.enabled;
        return ret;
    }

    /** The settings, read in the thread's transaction; an IOException when the settings file cannot be read. */
    public GeneralSettingsDAO.GeneralSettings read() throws IOException {
        return generalSettingsDAO.read();
    }

    /** Saves the settings; the event tells what they replaced. */
    public GeneralSettingsChangedEvent save(AuthCtx authCtx, GeneralSettingsDAO.GeneralSettings settings) {
        logger.info("General settings saved by " + (authCtx == null ? "the system" : authCtx.getIdentifier()));
        // This is read before the DAO save so that the event's first argument is the settings
        // being replaced.
        GeneralSettingsDAO.GeneralSettings before = generalSettingsDAO.getUnsafe();
        // A missing security block counts as secure. Secrets are left in clear only when security
        // is set and secureSecretKeys is false.
        if (settings.security == null || settings.security.secureSecretKeys) encryptSecrets(settings);
        // This runs after encryption, so the DAO only ever receives the values that encrypt
        // returned.
        generalSettingsDAO.save(settings);
        // The event holds the very settings object passed in, so it includes the encrypted
        // secrets.
        return new GeneralSettingsChangedEvent(before, settings);
    }

    /** Encrypts the clear secrets of the sign-in settings in place (LDAP bind, Azure AD and SSO credentials). */
    private void encryptSecrets(GeneralSettingsDAO.GeneralSettings settings) {
        // Each block is optional, and only the blocks that are present have their fields replaced.
        // The caller's settings object is changed in place rather than copied.
        if (settings.ldapSettings != null) {
            settings.ldapSettings.bindPassword = passwordEncryptionService.encrypt(settings.ldapSettings.bindPassword);
        }
        if (settings.azureADSettings != null) {
            settings.azureADSettings.clientSecret = passwordEncryptionService.encrypt(settings.azureADSettings.clientSecret);
            settings.azureADSettings.certificatePassword = passwordEncryptionService.encrypt(settings.azureADSettings.certificatePassword);
        }
        // The OpenID and SAML parameters of the SSO block are checked separately, since either
        // one, both or neither may be set.
        if (settings.ssoSettings != null && settings.ssoSettings.openIDParams != null) {
            settings.ssoSettings.openIDParams.clientSecret = passwordEncryptionService.encrypt(settings.ssoSettings.openIDParams.clientSecret);
        }
        if (settings.ssoSettings != null && settings.ssoSettings.samlSPParams != null) {
            settings.ssoSettings.samlSPParams.keystorePassword = passwordEncryptionService.encrypt(settings.ssoSettings.samlSPParams.keystorePassword);
        }
    }
}
