/*
 * Reports a created or upgraded instance: its project, its app, the version now installed, the
 * version before an upgrade, and messages, which start empty.
 */
package com.daltetra.dip.businessapps.model;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * An instance made or upgraded: the version it now runs, and the one it ran before an upgrade.
 */
public class CreateOrUpgradeInstanceResult {
    public String projectKey;
    public String businessAppId;
    public String businessAppVersion;
    public String previousVersion;
    public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
}
