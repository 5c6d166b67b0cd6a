package com.daltetra.dip.server.notifications.emails;

import java.io.IOException;
import java.util.List;

import org.springframework.core.io.InputStreamSource;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.security.AuthCtx;

/**
 * Sends messages through the messaging channels of the instance.
 */
public interface IEmailService {
    /**
     * Sends the message through the channel, as the user, who must be allowed on the channel; runs outside
     * a transaction and returns once the mail server or webhook took the message. Attachments are uploaded
     * files ({@code MultipartFile}) or resources ({@code FileSystemResource}, ...) named by their file name;
     * null for none. Fails with 404 for an unknown channel, 403 for a user the channel refuses.
     */
    void send(AuthCtx user, String channelId, Mail message, List<? extends InputStreamSource> attachments)
            throws IOException, DKUSecurityException;
}
