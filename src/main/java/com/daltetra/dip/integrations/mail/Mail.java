/*
 * Holds one outgoing message as plain public fields: sender, three recipient lists, subject, body,
 * and a flag that picks plain text over HTML.
 */
package com.daltetra.dip.integrations.mail;

import java.util.ArrayList;
import java.util.List;

/**
 * A message to send through a messaging channel.
 */
public class Mail {
    /** The From address asked for; the channel's settings decide if it is used (see the email service). */
    public String sender;
    /**
     * Recipient lists start empty rather than null, so callers can add addresses to them directly.
     */
    public List<String> to = new ArrayList<>();
    public List<String> cc = new ArrayList<>();
    public List<String> bcc = new ArrayList<>();
    public String subject;
    public String body;
    /** The body is plain text; otherwise HTML. */
    public boolean plainText;
}
