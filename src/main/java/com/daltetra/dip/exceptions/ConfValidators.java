/*
 * Static argument checks that throw APIIllegalArgumentException with the caller's code and a
 * message built from the field name, so an absent or empty configuration value fails at once.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;
import com.google.gson.JsonElement;

/**
 * Checks of configuration given to the API; a failed check is a bad argument (HTTP 400) with its code.
 */
public class ConfValidators {
    /** Fails unless the field is present and not JSON null; {@code what} names the field in the message. */
    public static void checkNotJsonNull(JsonElement e, InfoMessage.MessageCode code, String what) {
        if (e == null || e.isJsonNull()) throw new APIIllegalArgumentException(code, "Missing or null " + what);
    }

    /** Fails unless the value has some non-blank text; {@code what} names the field in the message. */
    public static void checkNotBlank(String value, InfoMessage.MessageCode code, String what) {
        // isBlank treats whitespace-only text such as "  " as missing, so it fails just like null.
        if (value == null || value.isBlank()) throw new APIIllegalArgumentException(code, "Missing or blank " + what);
    }
}
