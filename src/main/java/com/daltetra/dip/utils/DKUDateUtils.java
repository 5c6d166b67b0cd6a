/*
 * Formats epoch milliseconds as ISO 8601 text with milliseconds, either in UTC or in the JVM's
 * default time zone.
 */
package com.daltetra.dip.utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Date formatting.
 */
public class DKUDateUtils {
    /**
     * Pattern X prints Z for a zero offset, so UTC times always end in Z.
     */
    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);
    /**
     * XXX prints offsets as +02:00, or Z when the zone is at UTC at that instant. The default zone
     * is read once, when the class loads.
     */
    private static final DateTimeFormatter ISO_LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").withZone(ZoneId.systemDefault());

    /** The time (milliseconds since the epoch) in ISO 8601 in UTC, as 2024-05-01T12:00:00.000Z. */
    public static String isoFormatUTC(long timestamp) {
        return ISO_UTC.format(Instant.ofEpochMilli(timestamp));
    }

    /** The time in ISO 8601 in the server's time zone, as 2024-05-01T14:00:00.000+02:00. */
    public static String isoFormatLocal(long timestamp) {
        return ISO_LOCAL.format(Instant.ofEpochMilli(timestamp));
    }
}
