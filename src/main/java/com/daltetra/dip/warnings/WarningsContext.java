/*
 * Collects warnings raised during an operation into a single output object that can be serialized
 * as JSON. Each warning is optionally logged and then added to a total count, a per-type count and
 * an ordered list of messages.
 */
package com.daltetra.dip.warnings;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.utils.DKULogger;

/**
 * Warnings and errors met while running something, kept as JSON.
 */
public class WarningsContext {
    /** A throwable as JSON: its class, message and stack. */
    public static class SerializedThrowable {
        public String clazz;
        public String message;
        public String stack;

        public SerializedThrowable() {
        }

        public SerializedThrowable(String clazz, String message, String stack) {
            this.clazz = clazz;
            this.message = message;
            this.stack = stack;
        }
    }

    public enum WarningType { DEPLOYMENT_ISSUE, GOVERNANCE_ISSUE }

    /** The warnings met, counted by type, with their messages. */
    public static class WarningsOutput {
        public int totalCount;
        /**
         * EnumMap keeps the counts in enum declaration order, and only types that were actually
         * seen have an entry.
         */
        public Map<WarningType, Integer> counts = new EnumMap<>(WarningType.class);
        public List<String> messages = new ArrayList<>();
    }

    private final WarningsOutput output = new WarningsOutput();

    public void addWarning(WarningType type, String message, DKULogger logger) {
        if (logger != null) logger.warn(type + ": " + message);
        output.totalCount++;
        // merge stores 1 for a type's first warning and adds 1 after that, so two deployment
        // issues give DEPLOYMENT_ISSUE=2.
        output.counts.merge(type, 1, Integer::sum);
        output.messages.add(message);
    }

    public int getTotalCount() {
        return output.totalCount;
    }

    /**
     * Returns the live object, so warnings added later also show up in an output obtained earlier.
     */
    public WarningsOutput getOutput() {
        return output;
    }
}
