/*
 * Checks a content type against a fixed allow-list to decide whether a response may be sent with
 * inline disposition.
 */
package com.daltetra.dip.security;

import java.util.Set;

/**
 * Which content types a browser may be given inline: those that cannot run script in the page
 * that shows them (plain images, text, PDF, media). Others (HTML, SVG, XML, scripts...) are sent as
 * downloads.
 */
public class MimeTypesSecurity {
    private static final Set<String> SAFE_INLINE = Set.of("image/png", "image/jpeg", "image/gif", "image/bmp", "image/webp",
            "image/x-icon", "text/plain", "text/csv", "application/pdf", "application/json", "audio/mpeg", "audio/wav",
            "audio/ogg", "video/mp4", "video/webm", "video/ogg");

    public static boolean isSafeForInlineContentDisposition(String mimeType) {
        if (mimeType == null) return false;
        // Parameters and case are dropped first: Text/CSV; charset=UTF-8 becomes text/csv and is
        // allowed.
        String base = mimeType.split(";")[0].trim().toLowerCase();
        return SAFE_INLINE.contains(base);
    }
}
