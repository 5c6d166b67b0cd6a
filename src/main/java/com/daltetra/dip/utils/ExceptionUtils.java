package com.daltetra.dip.utils;

/**
 * Messages of exceptions.
 */
public class ExceptionUtils {
    /** The message of the exception followed by those of its causes: "a, caused by: b". */
    public static String getMessageWithCauses(Throwable t) {
        StringBuilder sb = new StringBuilder();
        for (Throwable c = t; c != null; c = c.getCause() == c ? null : c.getCause()) {
            if (sb.length() > 0) sb.append(", caused by: ");
            sb.append(c.getClass().getSimpleName()).append(": ").append(c.getMessage());
        }
        return sb.toString();
    }

    /** A consumer that may throw. */
    @FunctionalInterface
    public interface ThrowingConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }
}
