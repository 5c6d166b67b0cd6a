package com.daltetra.dip.warnings;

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
}
