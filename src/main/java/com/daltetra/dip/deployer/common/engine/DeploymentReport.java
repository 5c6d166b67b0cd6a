/*
 * Collects the messages of one deployment update, together with its deployment id and its start
 * and end times in milliseconds, and adds an info-message shortcut.
 */
package com.daltetra.dip.deployer.common.engine;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * What an update of a deployment did: its messages, the worst of them deciding whether it failed.
 */
public class DeploymentReport extends InfoMessage.InfoMessages {
    public String deploymentId;
    public long startTime;
    public long endTime;

    public InfoMessage.Severity getMaxSeverity() {
        return maxSeverity;
    }

    public DeploymentReport withInfo(String message) {
        InfoMessage m = new InfoMessage();
        m.severity = InfoMessage.Severity.INFO;
        m.message = message;
        // The title repeats the message, so an info line shows the same text whichever field is
        // displayed.
        m.title = message;
        addMessage(m);
        return this;
    }
}
