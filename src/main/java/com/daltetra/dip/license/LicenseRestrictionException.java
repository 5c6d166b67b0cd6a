/*
 * A security exception that carries only a message, raised when an action is refused under the
 * instance's licence.
 */
package com.daltetra.dip.license;

import com.daltetra.dip.exceptions.DKUSecurityException;

/**
 * What was asked is not available under the instance's licence (HTTP 403, with the licence message).
 */
public class LicenseRestrictionException extends DKUSecurityException {
    public LicenseRestrictionException(String message) {
        super(message);
    }
}
