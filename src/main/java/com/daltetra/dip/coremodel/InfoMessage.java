/*
 * of() builds each message, deriving isFatal, the code fields and the combined message text from
 * its arguments. InfoMessages gathers messages and recomputes its summary flags through
 * summarize() after every change made by its own methods. A message can also be turned into a
 * CodedException. The flags stay in step only when messages are added with addMessage or
 * mergeFrom; adding to the messages list directly needs an explicit summarize() call.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.daltetra.dip.exceptions.CodedException;

/**
 * A message about a check or an operation: severity, optional code, title and details.
 */
public class InfoMessage {
    public enum Severity { INFO, SUCCESS, WARNING, ERROR }

    public enum FixabilityCategory { USER_CONFIG, ADMIN_SETTINGS_SECURITY, ADMIN_SETTINGS_CONNECTIONS,
        ADMIN_SETTINGS_PLUGINS, ADMIN_INSTALLATION, THIRD_PARTY_SYSTEM, IRRELEVANT, UNKNOWN }

    /** A message code: the code string, a title, and who can fix it. */
    public interface MessageCode {
        String getCode();
        String getCodeTitle();
        FixabilityCategory getFixability();
    }

    public Severity severity;
    public boolean isFatal;
    public String code;
    public String codeTitle;
    public FixabilityCategory fixability;
    public String title;
    public String details;
    public String message;

    public static InfoMessage of(Severity severity, MessageCode code, String title, String details) {
        InfoMessage m = new InfoMessage();
        m.severity = severity;
        // Only ERROR counts as fatal; WARNING and the lower severities never do.
        m.isFatal = severity == Severity.ERROR;
        // With no code, the code, codeTitle and fixability fields stay null.
        if (code != null) {
            m.code = code.getCode();
            m.codeTitle = code.getCodeTitle();
            m.fixability = code.getFixability();
        }
        m.title = title;
        m.details = details;
        // Joins title and details: ("Column renamed", "x") gives "Column renamed: x". A null side
        // leaves the other alone, and both null give null.
        m.message = title == null ? details : details == null ? title : title + ": " + details;
        return m;
    }

    /** The message as an exception of its code, with its message (or title, or details). */
    public CodedException asCodedException() {
        InfoMessage m = this;
        // The anonymous code reads m's fields each time it is called, so it reflects them as they
        // are then, not as they were when it was created.
        MessageCode mc = new MessageCode() {
            public String getCode() {
                return m.code;
            }

            public String getCodeTitle() {
                return m.codeTitle;
            }

            public FixabilityCategory getFixability() {
                return m.fixability;
            }
        };
        return new CodedException(mc, message != null ? message : details != null ? details : title);
    }

    public static InfoMessage fatal(String title, String details) {
        return of(Severity.ERROR, null, title, details);
    }

    /** An ordered list of messages, with the most severe one summarized. */
    public static class InfoMessages {
        public List<InfoMessage> messages = new ArrayList<>();
        public boolean anyMessage;
        public boolean success;
        public boolean warning;
        public boolean error;
        public Severity maxSeverity;

        public InfoMessages addMessage(InfoMessage m) {
            messages.add(m);
            summarize();
            return this;
        }

        public InfoMessages withFatal(MessageCode code, String details) {
            // The code's title becomes the message title, so code must be non-null here, unlike in
            // of().
            return addMessage(of(Severity.ERROR, code, code.getCodeTitle(), details));
        }

        public InfoMessages withFatalV(MessageCode code, String fmt, Object... args) {
            // fmt and args go through String.format, e.g. ("%d rows", 3) gives "3 rows".
            return withFatal(code, String.format(fmt, args));
        }

        public InfoMessages withWarningV(MessageCode code, String fmt, Object... args) {
            return withWarning(code, String.format(fmt, args));
        }

        public InfoMessages withWarning(MessageCode code, String details) {
            return addMessage(of(Severity.WARNING, code, code.getCodeTitle(), details));
        }

        /** Adds the other's messages to these. */
        public InfoMessages mergeFrom(InfoMessages other) {
            if (other != null) {
                // The same message objects are now held by both lists; none are copied. A null
                // other changes nothing.
                messages.addAll(other.messages);
                summarize();
            }
            return this;
        }

        /** The first fatal message; null if none. */
        public InfoMessage firstFatal() {
            return messages.stream().filter(m -> m.isFatal).findFirst().orElse(null);
        }

        public boolean anyFatal() {
            return messages.stream().anyMatch(m -> m.isFatal);
        }

        public InfoMessages summarize() {
            anyMessage = !messages.isEmpty();
            // The maximum follows enum order INFO < SUCCESS < WARNING < ERROR. An empty list gives
            // null and leaves all flags false.
            maxSeverity = messages.stream().map(m -> m.severity).max(Enum::compareTo).orElse(null);
            // Only the highest severity sets its flag: a WARNING plus an ERROR gives error true
            // and warning false.
            error = maxSeverity == Severity.ERROR;
            warning = maxSeverity == Severity.WARNING;
            success = maxSeverity == Severity.SUCCESS;
            return this;
        }

        public String report() {
            return report("\n");
        }

        public String report(String separator) {
            // One line per message in insertion order, e.g. "WARNING: Column renamed: x".
            return messages.stream().map(m -> m.severity + ": " + m.message).collect(Collectors.joining(separator));
        }
    }
}
