/*
 * Refuses every licence: both entry points always throw IllegalArgumentException with
 * CANNOT_VERIFY, so no licence is ever parsed or stored.
 */
package com.daltetra.dip.server.services.licensing;

import com.daltetra.dip.license.License;
import com.daltetra.dip.utils.DKULogger;

import org.springframework.stereotype.Service;

/**
 * Registration of the instance: installing a licence. A licence is only ever installed from a text whose
 * signature is verified; this program holds no licence verification key, so it refuses every licence.
 */
@Service
public class RegistrationService {
    static DKULogger logger = DKULogger.getLogger("dku.licensing");

    static final String CANNOT_VERIFY = "Invalid license: this instance has no key to verify a license signature, so it cannot install any license";

    /** The licence content (JSON) of a signed licence text, once its signature is verified. */
    public static String parseLicense(String license) {
        // Only the text's length is logged, 0 for null, never its content. The throw follows
        // unconditionally.
        logger.warnV("Refused a license of %d characters: it cannot be verified", license == null ? 0 : license.length());
        throw new IllegalArgumentException(CANNOT_VERIFY);
    }

    /** Installs a licence as the offline licence of the instance, which only a verified licence may be. */
    public void setOfflineLicense(License license) {
        // Throws before reading anything from the licence, whatever it holds.
        throw new IllegalArgumentException(CANNOT_VERIFY);
    }
}
