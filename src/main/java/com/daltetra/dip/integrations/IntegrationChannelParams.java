package com.daltetra.dip.integrations;

import com.daltetra.dip.security.PasswordEncryptionService;

/**
 * The settings of a messaging channel; their class is the one {@link IntegrationChannelsRegistry} gives
 * for the channel's type.
 */
public abstract class IntegrationChannelParams {
    /** Replaces the secret fields by their encrypted form (fields already encrypted are kept). */
    public abstract void encryptFields(PasswordEncryptionService crypto);
}
