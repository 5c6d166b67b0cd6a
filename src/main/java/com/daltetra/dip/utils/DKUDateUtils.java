package com.daltetra.dip.utils;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * Date formatting.
 */
public class DKUDateUtils {
    private static final DateTimeFormatter ISO_UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSX").withZone(ZoneOffset.UTC);

    /** The time (milliseconds since the epoch) in ISO 8601 in UTC, as 2024-05-01T12:00:00.000Z. */
    public static String isoFormatUTC(long timestamp) {
        return ISO_UTC.format(Instant.ofEpochMilli(timestamp));
    }
}
