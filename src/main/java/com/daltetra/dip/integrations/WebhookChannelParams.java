/*
 * Holds the webhook URL, which encryptFields replaces with what crypto.encrypt returns for it.
 */
package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * The settings of a channel that posts messages as JSON to an incoming webhook (Slack, Teams).
 * The URL carries the webhook's secret, so it is encrypted like a password.
 */
public class WebhookChannelParams extends IntegrationChannelParams {
    public String webhookUrl;

    @Override
    public void encryptFields(PasswordEncryptionService crypto) {
        webhookUrl = crypto.encrypt(webhookUrl);
    }
}
