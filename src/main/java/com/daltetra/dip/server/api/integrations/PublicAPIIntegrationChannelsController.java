/*
 * Exposes REST endpoints under /publicapi/messaging-channels to list, create, read and delete
 * integration channels, edit their settings and permissions, and send mail through a channel.
 * Every handler first resolves the caller's ticket or key inside a short read transaction; most
 * also require admin, while send checks project privileges instead. Changes load the whole channel
 * list from the DAO, alter it in memory, save the full list back and commit with a descriptive
 * message inside a write transaction opened for the API. The list, get and create handlers return
 * summaries built by createIntegrationChannelHead, which uses the studio mail address from general
 * settings as a sender fallback.
 */
package com.daltetra.dip.server.api.integrations;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.integrations.IntegrationChannel;
import com.daltetra.dip.integrations.IntegrationChannelHead;
import com.daltetra.dip.integrations.IntegrationChannelParams;
import com.daltetra.dip.integrations.IntegrationChannelsRegistry;
import com.daltetra.dip.integrations.mail.Mail;
import com.daltetra.dip.integrations.mail.MailChannelConfiguration;
import com.daltetra.dip.scheduler.IntegrationChannelsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.IntegrationChannelPermissionsService;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.notifications.emails.IEmailService;
import com.daltetra.dip.server.services.GeneralSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;

/**
 * API to list, create and modify integration channels
 */
@Controller
@RequestMapping(value = "/publicapi/messaging-channels")
public class PublicAPIIntegrationChannelsController extends PublicAPIControllerBase {
    /**
     * Stores channels as one list: every change here rewrites the full list with save rather than
     * updating a single entry.
     */
    @Autowired private IntegrationChannelsDAO integrationChannelsDAO;
    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private IEmailService emailService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;
    @Autowired private GeneralSettingsService generalSettingsService;
    /**
     * Used to encrypt channel configuration fields before saving, but only when general settings
     * enable secureSecretKeys.
     */
    @Autowired private PasswordEncryptionService symmetricCryptoService;

    /**
     * Lists messaging channels, optionally filtered by family and type
     * @return the list of matching integration channels
     */
    @RequestMapping(value="/", method=RequestMethod.GET, produces = "application/json")
    public @ResponseBody List<IntegrationChannelHead> list(
            HttpServletRequest req,
            @RequestParam(required = false) String channelFamily,
            @RequestParam(required = false) String channelType)
            throws Exception {
        // Filters are validated before any transaction opens; a blank value means "no filter", a
        // type must resolve in the registry, and "mail" is the only family accepted.
        Preconditions.checkArgument(checkChannelType(channelType), "Unknown messaging channel type: %s", channelType);
        Preconditions.checkArgument(checkChannelFamily(channelFamily), "Unknown messaging channel family: %s", channelFamily);
        List<IntegrationChannel> channels;
        String dssEmail;
        try (Transaction t = transactionService.beginRead()) {
            // The returned auth context is discarded, so any caller with a valid ticket or key can
            // list channels without admin rights.
            authService.getTicketOrKey(req);
            channels = integrationChannelsDAO.list();
            dssEmail = generalSettingsDAO.getUnsafe().studioMailAddress;
        }

        // Filtering happens after mapping because family is only known on the head, and it is set
        // only for mail configurations. A channel with another configuration has a null family and
        // is dropped whenever a family filter is given. The type filter compares the registry's
        // canonical type for the requested value against each channel's stored type.
        return channels.stream()
                .map(channel -> createIntegrationChannelHead(channel, dssEmail))
                .filter(channel -> StringUtils.isBlank(channelFamily) || channelFamily.equals(channel.family))
                .filter(channel -> StringUtils.isBlank(channelType) || IntegrationChannelsRegistry.getMeta(channelType).getType().equals(channel.type))
                .toList();
    }

    /**
     * Create an integration channel
     * @return the created integration channel
     */
    @RequestMapping(method = RequestMethod.POST, produces = "application/json", value = "/")
    public @ResponseBody IntegrationChannelHead create(HttpServletRequest req, @RequestBody IntegrationChannel messagingChannel)
            throws IOException, DKUSecurityException {
        // Admin is checked in its own read transaction, so a non-admin caller is rejected before
        // any write transaction is opened.
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        String id = messagingChannel.getId();
        // A supplied ID is trimmed, for example " ops " becomes "ops"; a null or blank ID is
        // replaced by SecretKeyGenerator.generate(8).
        messagingChannel.withId(id != null && !id.isBlank() ? id.trim() : SecretKeyGenerator.generate(8));
        IntegrationChannelParams configuration = messagingChannel.getConfiguration();
        // Rejected here, before the write transaction, because encryption and the summary both
        // depend on the configuration.
        if (configuration == null) {
            throw new IllegalArgumentException("Messaging channel configuration not provided");
        }

        String dssEmail;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            List<IntegrationChannel> messagingChannels = integrationChannelsDAO.list();
            // Compares against the final trimmed or generated ID, so " ops " collides with an
            // existing "ops"; a duplicate raises IllegalArgumentException and nothing is saved.
            Preconditions.checkArgument(
                    messagingChannels.stream()
                            .noneMatch(channel -> Objects.equals(channel.getId(), messagingChannel.getId())),
                    "Messaging channel ID already exists: %s", messagingChannel.getId());

            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafe();
            // Encryption changes the request's configuration object itself, and that same object
            // is then stored and used to build the response.
            if (generalSettings.security.secureSecretKeys) {
                messagingChannel.getConfiguration().encryptFields(symmetricCryptoService);
            }

            messagingChannels.add(messagingChannel);
            integrationChannelsDAO.save(messagingChannels);

            // Captured inside the transaction so the summary can be built after it closes.
            dssEmail = generalSettings.studioMailAddress;
            t.commit("Saved messaging channel with ID: " + messagingChannel.getId());
        }
        return createIntegrationChannelHead(messagingChannel, dssEmail);
    }

    /**
     * Get an integration channel
     * @param id name of the integration channel
     * @return the integration channel
     */
    @RequestMapping(method = RequestMethod.GET, produces = "application/json", value = "/{id}")
    public @ResponseBody IntegrationChannelHead get(HttpServletRequest req, @PathVariable("id") String channelId)
            throws IOException, DKUSecurityException {
        IntegrationChannel channel;
        String dssEmail;
        try (Transaction t = transactionService.beginRead()) {
            authService.getTicketOrKey(req);
            // No admin check: any authenticated caller can read a channel's summary, which exposes
            // no configuration beyond family and sender fields.
            channel = integrationChannelsDAO.getMandatory(channelId);
            dssEmail = generalSettingsDAO.getUnsafe().studioMailAddress;
        }
        return createIntegrationChannelHead(channel, dssEmail);
    }

    /**
     * Delete an integration channel
     * @param id name of the integration channel
     */
    @RequestMapping(value = "/{id}", method = RequestMethod.DELETE)
    public void delete(HttpServletRequest req, @PathVariable("id") String channelId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            List<IntegrationChannel> messagingChannels = integrationChannelsDAO.list();
            // An unknown ID is rejected before the general settings or the list are touched.
            Preconditions.checkArgument(
                    messagingChannels.stream().anyMatch(channel -> Objects.equals(channel.getId(), channelId)),
                    "Messaging channel ID not found: %s", channelId);

            // Read through the settings service because it is saved back through that service with
            // the caller's context. If the deleted channel is the notification email channel, that
            // reference is cleared so settings never point at a missing ID.
            GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsService.read();
            boolean isSetAsNotificationEmailsChannel = Objects.equals(generalSettings.notifications.emailChannelId, channelId);
            if (isSetAsNotificationEmailsChannel) {
                generalSettings.notifications.emailChannelId = null;
                generalSettingsService.save(authCtx, generalSettings);
            }

            // The list is saved without the matching channel; the notice in the commit message
            // records whether settings were also changed.
            integrationChannelsDAO.save(messagingChannels.stream()
                    .filter(channel -> !Objects.equals(channel.getId(), channelId))
                    .toList());
            t.commit("Deleted messaging channel with ID: " + channelId +
                    (isSetAsNotificationEmailsChannel ? " (unset from general settings notification emails)" : ""));
        }
    }

    /**
     * Admin-only, unlike get, because it returns the channel's full stored configuration rather
     * than a summary.
     */
    @RequestMapping(method= RequestMethod.GET, produces = "application/json", value="/{id}/settings")
    public @ResponseBody IntegrationChannelParams getSettings(HttpServletRequest req, @PathVariable("id") String channelId)
            throws IOException, DKUSecurityException {
        IntegrationChannel messagingChannel;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            messagingChannel = integrationChannelsDAO.getMandatory(channelId);
        }
        return messagingChannel.configuration;
    }

    /**
     * The body is read from the raw request instead of a bound parameter because its class depends
     * on the stored channel's type.
     */
    @RequestMapping(method= RequestMethod.PUT, value="/{id}/settings")
    public void setSettings(HttpServletRequest req, @PathVariable("id") String channelId)
            throws IOException, IllegalArgumentException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            List<IntegrationChannel> messagingChannels = integrationChannelsDAO.list();
            final IntegrationChannel messagingChannel = messagingChannels.stream()
                    .filter(channel -> Objects.equals(channel.getId(), channelId))
                    .findFirst().orElse(null);
            if (messagingChannel == null) {
                throw new IllegalArgumentException("Settings for messaging channel ID not found: " + channelId);
            }
            // Runs after the channel lookup because the registry needs that channel's type to pick
            // the params class to deserialize into.
            IntegrationChannelParams messagingChannelConfiguration = getRequestBodyAs(req,
                    IntegrationChannelsRegistry.getMeta(messagingChannel.type).paramsClass());
            // Mirrors create: new settings are encrypted under the same secureSecretKeys setting
            // before they are stored.
            if (generalSettingsDAO.getUnsafe().security.secureSecretKeys) {
                messagingChannelConfiguration.encryptFields(symmetricCryptoService);
            }
            // Only the matching channel gets the new configuration through withConfiguration;
            // every other channel is saved back unchanged.
            integrationChannelsDAO.save(messagingChannels.stream()
                    .map(channel -> Objects.equals(channel.getId(), channelId) ? channel.withConfiguration(messagingChannelConfiguration) : channel)
                    .toList());
            t.commit("Saved settings for messaging channel with ID: " + channelId);
        }
    }

    /**
     * Returns the permission entries exactly as stored, behind an admin check.
     */
    @RequestMapping(method= RequestMethod.GET, produces = "application/json", value="/{id}/permissions")
    public @ResponseBody List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem> getPermissions(
            HttpServletRequest req, @PathVariable("id") String channelId) throws IOException, DKUSecurityException {
        IntegrationChannel messagingChannel;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            messagingChannel = integrationChannelsDAO.getMandatory(channelId);
        }
        return messagingChannel.permissions;
    }

    @RequestMapping(method= RequestMethod.PUT, value="/{id}/permissions")
    public void setPermissions(HttpServletRequest req, @PathVariable("id") String channelId)
            throws IOException, IllegalArgumentException, DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            List<IntegrationChannel> messagingChannels = integrationChannelsDAO.list();
            final IntegrationChannel messagingChannel = messagingChannels.stream()
                    .filter(channel -> Objects.equals(channel.getId(), channelId))
                    .findFirst().orElse(null);
            if (messagingChannel == null) {
                throw new IllegalArgumentException("Permissions for messaging channel ID not found: " + channelId);
            }
            // A TypeToken is needed so the generic list element type survives deserialization.
            List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem> permissions =
                    getRequestBodyAs(req, new TypeToken<List<IntegrationChannelPermissionsService.IntegrationChannelPermissionItem>>() {});
            // Entries naming neither a group nor a user are dropped, for example
            // [{group:null,user:null},{group:"g"}] keeps only the second.
            permissions.removeIf(perm -> perm.group == null && perm.user == null);
            // Replaces the whole permission list of the matching channel; no merging with the
            // previous entries takes place.
            integrationChannelsDAO.save(messagingChannels.stream()
                    .map(channel -> Objects.equals(channel.getId(), channelId) ? channel.withPermissions(permissions) : channel)
                    .toList());
            t.commit("Saved permissions for messaging channel with ID: " + channelId);
        }
    }

    /**
     * Send an email
     * @param id name of the integration channel
     * @see com.daltetra.dip.integrations.mail.Mail
     */
    @RequestMapping(value = "/{id}/actions/send", method = {RequestMethod.POST}, consumes = {"multipart/form-data"})
    public void send(
            MultipartHttpServletRequest req, @PathVariable("id") String channelId,
            @RequestParam String projectKey, @RequestPart Mail message,
            @RequestPart(required = false) List<MultipartFile> attachments
    ) throws Exception {
        // Sending needs WRITE_CONF on the given project rather than admin, and the returned
        // context is passed on to the email service.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Checked after authorization, so unauthorized callers get the privilege error and not
        // this validation message; attachments may be absent.
        if (message.to == null || message.to.isEmpty()) {
            throw new IllegalArgumentException("At least one recipient in 'to' must be specified");
        }
        emailService.send(user, channelId, message, attachments);
    }

    /**
     * A blank type counts as valid because it means "no filter".
     */
    private static boolean checkChannelType(String channelType) {
        if (StringUtils.isBlank(channelType)) {
            return true;
        }
        try {
            // Called only for its failure: an unknown type is detected by getMeta throwing.
            IntegrationChannelsRegistry.getMeta(channelType);
            return true;
        } catch (Error e) {
            return false;
        }
    }

    private static boolean checkChannelFamily(String channelTypeFamily) {
        // The comparison is case-sensitive, so "Mail" is rejected.
        return StringUtils.isBlank(channelTypeFamily) || channelTypeFamily.equals("mail");
    }

    /**
     * Copies ID and type for every channel; family and sender fields are filled only when the
     * configuration is a MailChannelConfiguration and otherwise stay at their defaults.
     */
    private static IntegrationChannelHead createIntegrationChannelHead(IntegrationChannel channel, String dssEmail) {
        IntegrationChannelHead channelHead = new IntegrationChannelHead();
        channelHead.id = channel.id;
        channelHead.type = channel.type;
        if (channel.getConfiguration() instanceof MailChannelConfiguration) {
            MailChannelConfiguration config = (MailChannelConfiguration) channel.getConfiguration();
            channelHead.family = "mail";
            channelHead.useCurrentUserAsSender = config.useCurrentUserAsSender;
            // With useCurrentUserAsSender, a blank configured sender falls back to the studio
            // address, for example a blank sender and "studio@x" yields "studio@x"; without it,
            // the configured sender is copied even when blank.
            if (config.useCurrentUserAsSender) {
                channelHead.sender = StringUtils.isNotBlank(config.sender) ? config.sender : dssEmail;
            } else {
                channelHead.sender = config.sender;
            }
        }
        return channelHead;
    }
}
