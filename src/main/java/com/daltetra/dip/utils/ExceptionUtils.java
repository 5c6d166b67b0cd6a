/*
 * Walks exception cause chains to build or search their messages, and adapts throwing lambdas to
 * java.util.function.Consumer.
 */
package com.daltetra.dip.utils;

import java.util.function.Consumer;

/**
 * Messages of exceptions.
 */
public class ExceptionUtils {
    /** The message of the exception followed by those of its causes: "a, caused by: b". */
    public static String getMessageWithCauses(Throwable t) {
        StringBuilder sb = new StringBuilder();
        // Stops when a throwable names itself as its cause. An IOException "disk full" caused by a
        // RuntimeException "x" gives "IOException: disk full, caused by: RuntimeException: x", and
        // a null message prints as null.
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) sb.append(", caused by: ");
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
        }
        return sb.toString();
    }

    /** Whether the exception or one of its causes has a message containing the text. */
    public static boolean hasCauseWithMessage(Throwable t, String text) {
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            // Null messages are skipped, and the match is a case-sensitive substring search.
            if (c.getMessage() != null && c.getMessage().contains(text)) return true;
        }
        return false;
    }

    /** A consumer that may throw. */
    public interface CheckedConsumer<T> {
        void accept(T t) throws Exception;
    }

    /** The consumer, its exceptions rethrown unchecked. */
    public static <T> Consumer<T> checkedConsumer(CheckedConsumer<T> c) {
        return t -> {
            try {
                c.accept(t);
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        };
    }

    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }
}
