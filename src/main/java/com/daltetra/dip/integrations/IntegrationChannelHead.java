/*
 * Holds the public fields of a channel as plain data; useCurrentUserAsSender is a Boolean, so it
 * stays null when unset.
 */
package com.daltetra.dip.integrations;

/**
 * What anyone signed in may see of a messaging channel: no settings. Family and sender are set for mail channels only.
 */
public class IntegrationChannelHead {
    public String id;
    public String type;
    public String family;
    public String sender;
    public Boolean useCurrentUserAsSender;
}
