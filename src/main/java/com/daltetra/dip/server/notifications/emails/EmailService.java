/*
 * Delivers one message through a configured messaging channel. send resolves the channel, checks
 * that the caller may use it, and loads the instance's sender address and the caller's user record
 * inside a single read transaction. It then dispatches on the channel's configuration type. Mail
 * channels go to sendSMTP_NT, which builds a MIME message with attachments. Webhook channels go to
 * postToWebhook_NT, which posts JSON through one shared HTTP client. Transport failures surface as
 * IOException.
 */
package com.daltetra.dip.server.notifications.emails;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import jakarta.activation.DataHandler;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.InputStreamSource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.WebhookChannelParams;
import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * Sends messages over SMTP for mail channels, and as JSON posted to the webhook for Slack and Teams channels.
 */
@Service
public class EmailService implements IEmailService {
    static DKULogger logger = DKULogger.getLogger("dku.notifications.email");
    /**
     * Shared by all calls. It sets a 30-second connect timeout, and each request adds its own
     * 60-second overall timeout.
     */
    private static final HttpClient httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(30)).build();

    @Autowired private TransactionService transactionService;
    @Autowired private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired private IntegrationChannelPermissionsService integrationChannelPermissionsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private UsersDAO usersDAO;
    @Autowired private PasswordEncryptionService symmetricCryptoService;

    @Override
    public void send(AuthCtx user, String channelId, Mail message, List<? extends InputStreamSource> attachments)
            throws IOException, DKUSecurityException {
        IntegrationChannel channel;
        String dssEmail;
        UsersDAO.User dssUser;
        // Everything that needs the store is read here and kept in locals, so the network sending
        // below runs after the transaction has closed.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            channel = integrationChannelsDAO.getMandatory(channelId);
            // Runs before the settings and the user are read, so a refused caller gets the
            // security exception and nothing is sent.
            integrationChannelPermissionsService.checkCanUse(user, channel);
            dssEmail = generalSettingsDAO.getUnsafe().studioMailAddress;
            // A caller with no associated user, or whose user is not found, gets null here. That
            // rules out sending as the current user.
            dssUser = user.getAssociatedDSSUser() == null ? null : usersDAO.getOrNull(user.getAssociatedDSSUser());
        }
        if (channel.configuration instanceof MailChannelConfiguration config) {
            String userEmail = dssUser == null ? null : dssUser.email;
            // Sender priority is the caller's email when the channel says to use the current user
            // and that email is non-blank. Otherwise it is the first non-blank of the message
            // sender, the channel sender and the instance address. Example: the flag is on but the
            // user email is blank, the message sender is blank and the channel sender is set, so
            // the channel sender is used. If all are blank, an IllegalArgumentException is thrown.
            String from = config.useCurrentUserAsSender && StringUtils.isNotBlank(userEmail) ? userEmail
                    : Stream.of(message.sender, config.sender, dssEmail).filter(StringUtils::isNotBlank).findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("No sender: messaging channel " + channelId + " sets none, nor the message"));
            sendSMTP_NT(config, from, message, attachments);
        } else if (channel.configuration instanceof WebhookChannelParams config) {
            // A message with attachments fails outright here instead of going out without them. An
            // empty list is accepted.
            if (attachments != null && !attachments.isEmpty()) {
                throw new IllegalArgumentException("Messaging channels of type " + channel.type + " cannot send attachments");
            }
            postToWebhook_NT(channel.type, config, message);
        } else {
            throw new IllegalArgumentException("Messaging channel " + channelId + " has no settings");
        }
        logger.info("Sent message '" + message.subject + "' through channel " + channelId + " as " + user.getIdentifier());
    }

    private void sendSMTP_NT(MailChannelConfiguration config, String from, Mail message, List<? extends InputStreamSource> attachments)
            throws IOException {
        Properties props = new Properties();
        // defaultString turns a null host into an empty string, because Properties, being a
        // Hashtable, rejects null values.
        props.put("mail.smtp.host", StringUtils.defaultString(config.host));
        props.put("mail.smtp.port", String.valueOf(config.port));
        // Values are in milliseconds: 30 seconds to connect and 60 seconds per socket read, so an
        // unresponsive server cannot block the caller indefinitely.
        props.put("mail.smtp.connectiontimeout", "30000");
        props.put("mail.smtp.timeout", "60000");
        // useSSL means TLS from the first byte. useTLS upgrades the connection with STARTTLS and,
        // being marked required, fails the send when the server does not offer it.
        props.put("mail.smtp.ssl.enable", String.valueOf(config.useSSL));
        props.put("mail.smtp.starttls.enable", String.valueOf(config.useTLS));
        props.put("mail.smtp.starttls.required", String.valueOf(config.useTLS));
        // Authentication is on exactly when a login is configured. Only then is the stored
        // password decrypted and passed to Transport.send.
        boolean auth = StringUtils.isNotBlank(config.login);
        props.put("mail.smtp.auth", String.valueOf(auth));
        try {
            MimeMessage msg = new MimeMessage(Session.getInstance(props));
            msg.setFrom(new InternetAddress(from));
            // addresses turns a null list into an empty array, so any of To, CC or BCC may be
            // absent.
            msg.setRecipients(Message.RecipientType.TO, addresses(message.to));
            msg.setRecipients(Message.RecipientType.CC, addresses(message.cc));
            msg.setRecipients(Message.RecipientType.BCC, addresses(message.bcc));
            msg.setSubject(StringUtils.defaultString(message.subject), "UTF-8");
            msg.setSentDate(new Date());
            MimeMultipart content = new MimeMultipart();
            MimeBodyPart text = new MimeBodyPart();
            // The body uses UTF-8, like the subject. plainText selects text/plain; otherwise the
            // body is sent as HTML.
            text.setText(StringUtils.defaultString(message.body), "UTF-8", message.plainText ? "plain" : "html");
            content.addBodyPart(text);
            // Counts only unnamed attachments. Example: a named a.csv followed by two unnamed
            // sources gives a.csv, attachment-1 and attachment-2.
            int i = 0;
            for (InputStreamSource a : attachments == null ? List.<InputStreamSource>of() : attachments) {
                // Uploaded files give their original name and resources give their file name. Any
                // other source, or a blank name, takes the numbered fallback.
                String name = a instanceof MultipartFile mf ? mf.getOriginalFilename() : a instanceof Resource r ? r.getFilename() : null;
                name = StringUtils.isBlank(name) ? "attachment-" + (++i) : name;
                // An upload's own content type wins. Otherwise the type is guessed from the name's
                // extension, and an unknown extension gives null, which becomes
                // application/octet-stream below.
                String type = a instanceof MultipartFile mf && mf.getContentType() != null ? mf.getContentType() : URLConnection.guessContentTypeFromName(name);
                byte[] bytes;
                // Each attachment is read fully into memory and its stream is closed before the
                // next one is opened, so every attachment costs its whole size in heap.
                try (var in = a.getInputStream()) {
                    bytes = in.readAllBytes();
                }
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(new ByteArrayDataSource(bytes, type == null ? "application/octet-stream" : type)));
                part.setFileName(name);
                content.addBodyPart(part);
            }
            msg.setContent(content);
            if (auth) {
                Transport.send(msg, config.login, symmetricCryptoService.decryptIfEncrypted(config.password));
            } else {
                Transport.send(msg);
            }
        } catch (MessagingException e) {
            // Wraps MessagingException in IOException with the host and port, so callers handle
            // one checked failure type for both transports.
            throw new IOException("Cannot send mail through " + config.host + ":" + config.port + ": " + e.getMessage(), e);
        }
    }

    private static InternetAddress[] addresses(List<String> list) throws MessagingException {
        if (list == null) return new InternetAddress[0];
        InternetAddress[] ret = new InternetAddress[list.size()];
        // Strict parsing rejects malformed addresses with an AddressException. That fails the
        // whole send before anything is transmitted.
        for (int i = 0; i < ret.length; i++) ret[i] = new InternetAddress(list.get(i), true);
        return ret;
    }

    private void postToWebhook_NT(String type, WebhookChannelParams config, Mail message) throws IOException {
        JsonObject payload = new JsonObject();
        String body = StringUtils.defaultString(message.body);
        // The registered metadata of the channel type chooses the payload shape. TEAMS types get a
        // MessageCard with a separate title; any other webhook type gets a single text field.
        if (IntegrationChannelsRegistry.getMeta(type).getType().equals(IntegrationChannelsRegistry.TEAMS)) {
            payload.addProperty("@type", "MessageCard");
            payload.addProperty("@context", "https://schema.org/extensions");
            if (StringUtils.isNotBlank(message.subject)) payload.addProperty("title", message.subject);
            payload.addProperty("text", body);
        } else {
            // Example: subject Build done with body OK gives *Build done*, a newline, then OK. A
            // blank subject leaves only the body.
            payload.addProperty("text", StringUtils.isBlank(message.subject) ? body : "*" + message.subject + "*\n" + body);
        }
        // The URL is decrypted first and checked afterwards, so a blank stored value fails with
        // IllegalArgumentException before any request is built.
        String url = symmetricCryptoService.decryptIfEncrypted(config.webhookUrl);
        if (StringUtils.isBlank(url)) throw new IllegalArgumentException("No webhook URL in the channel's settings");
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                .header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(JSON.json(payload))).build();
        HttpResponse<String> resp;
        try {
            resp = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that the exception cleared, so code higher up the stack
            // can still see that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while posting to the webhook", e);
        }
        // Integer division keeps the hundreds digit: 200 and 204 pass, while 302, 404 and 500
        // throw. The response body is cut to at most 500 characters in the message.
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("The webhook answered HTTP " + resp.statusCode() + ": " + StringUtils.abbreviate(resp.body(), 500));
        }
    }
}
