/*
 * Pulls a key secret out of an Authorization value. For Bearer it takes the rest of the header;
 * for Basic it decodes the Base64 and keeps the part before the first colon. The JSON overload
 * reads the lowercase authorization entry and delegates to the string one.
 */
package com.daltetra.dip.security.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.lang.StringUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads API key secrets from {@code Authorization} headers: the user name of HTTP Basic
 * authentication, or a Bearer token.
 */
public class APIAuthUtils {
    /** The key of the {@code authorization} entry of headers given as a JSON object; null if none. */
    public static String getKeyStr(JsonObject headers) {
        JsonElement e = headers.get("authorization");
        return e == null || !e.isJsonPrimitive() ? null : getKeyStr(e.getAsString());
    }

    /** The key of an {@code Authorization} header value; null if it carries none. */
    public static String getKeyStr(String header) {
        if (header == null) return null;
        if (StringUtils.startsWithIgnoreCase(header, "Bearer ")) {
            // 7 is the length of "Bearer ", and a blank token gives null.
            return StringUtils.trimToNull(header.substring(7));
        }
        if (StringUtils.startsWithIgnoreCase(header, "Basic ")) {
            try {
                String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
                // Example: "abc:" encoded gives the key "abc". With no colon, the whole decoded
                // text is the key.
                return StringUtils.trimToNull(StringUtils.substringBefore(decoded, ":"));
            } catch (IllegalArgumentException e) {
                // Malformed Base64 means no key rather than an error.
                return null;
            }
        }
        return null;
    }
}
