/*
 * Maps each channel type name to its meta, which holds the canonical name and the params class
 * used to read its configuration; Slack and Teams share WebhookChannelParams. getMeta is the
 * single lookup, and IntegrationChannel's JSON reading relies on it.
 */
package com.daltetra.dip.integrations;

import java.util.Locale;
import java.util.Map;

import com.daltetra.dip.integrations.mail.MailChannelConfiguration;

/**
 * The types of messaging channels: "smtp" (mail), "slack" and "msft-teams" (incoming webhooks).
 */
public class IntegrationChannelsRegistry {
    public static class IntegrationChannelMeta {
        private final String type;
        private final Class<? extends IntegrationChannelParams> paramsClass;

        /**
         * Package-private, so metas are created only in this package.
         */
        IntegrationChannelMeta(String type, Class<? extends IntegrationChannelParams> paramsClass) {
            this.type = type;
            this.paramsClass = paramsClass;
        }

        public String getType() {
            return type;
        }

        public Class<? extends IntegrationChannelParams> paramsClass() {
            return paramsClass;
        }
    }

    public static final String SMTP = "smtp";
    public static final String SLACK = "slack";
    public static final String TEAMS = "msft-teams";

    private static final Map<String, IntegrationChannelMeta> METAS = Map.of(
            SMTP, new IntegrationChannelMeta(SMTP, MailChannelConfiguration.class),
            SLACK, new IntegrationChannelMeta(SLACK, WebhookChannelParams.class),
            TEAMS, new IntegrationChannelMeta(TEAMS, WebhookChannelParams.class));

    /** The type, named in any case; an unknown type is an Error. */
    public static IntegrationChannelMeta getMeta(String type) {
        // Keys are lowercase and the lookup lowercases with Locale.ROOT, so "Msft-Teams" finds
        // msft-teams whatever the default locale; null finds nothing.
        IntegrationChannelMeta meta = type == null ? null : METAS.get(type.toLowerCase(Locale.ROOT));
        // Thrown as an Error rather than an exception, with a message that lists the known types.
        if (meta == null) throw new Error("Unknown messaging channel type: " + type + " (known: " + METAS.keySet() + ")");
        return meta;
    }
}
