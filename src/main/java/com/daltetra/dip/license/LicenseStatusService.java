/*
 * Answers every licensing status request with a fixed unlicensed status.
 */
package com.daltetra.dip.license;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * The licensing status of this instance. No licence is installed here and none can be: the status is
 * that of an unlicensed instance, with no trial.
 */
@Service
public class LicenseStatusService {
    public static class LicensingStatus {
        /** Whether a community-edition enterprise trial runs. */
        public boolean ceEntrepriseTrial;
        /** The properties of the installed licence; none without a licence. */
        public Map<String, String> properties;
    }

    public LicensingStatus getLicensingStatus() {
        // Builds a new object on each call, with the trial flag false and properties null, so
        // callers must handle null properties.
        return new LicensingStatus();
    }
}
