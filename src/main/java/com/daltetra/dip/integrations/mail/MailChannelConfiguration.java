/*
 * SMTP settings of a mail channel: server address and port, the choice of SSL or STARTTLS,
 * optional credentials and the From address. The password is the only field turned into its
 * encrypted form when the settings are encrypted.
 */
package com.daltetra.dip.integrations.mail;

import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * The settings of a mail channel sending over SMTP.
 */
public class MailChannelConfiguration extends IntegrationChannelParams {
    public String host;
    /**
     * Defaults to 25, the standard plain SMTP port, when the settings give no other port.
     */
    public int port = 25;
    /** SMTP over SSL from the start (usually port 465). */
    public boolean useSSL;
    /** Upgrade to TLS with STARTTLS, which the server must then offer. */
    public boolean useTLS;
    /** Credentials, when the server asks for them; the password is kept encrypted. */
    public String login;
    public String password;
    /** The From address; with {@link #useCurrentUserAsSender}, used for callers without an email address. */
    public String sender;
    public boolean useCurrentUserAsSender;

    @Override
    public void encryptFields(PasswordEncryptionService crypto) {
        // Replaces the clear password with what the encryption service returns; host, login and
        // sender are left as they are.
        password = crypto.encrypt(password);
    }
}
