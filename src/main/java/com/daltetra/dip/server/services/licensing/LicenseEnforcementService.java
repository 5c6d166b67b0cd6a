package com.daltetra.dip.server.services.licensing;

import org.springframework.stereotype.Service;

import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;

/**
 * The features the instance's licence allows. No licence is installed here, so none is.
 */
@Service
public class LicenseEnforcementService {
    public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
        return new AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus();
    }

    /** A user profile of the licence: what its users may do. */
    public static class UserProfile {
        public boolean mayReadStories;
        public boolean mayWriteStories;
    }

    /**
     * The licence's profile of that name, else its fallback profile. With no licence there is no
     * profile: the fallback allows nothing.
     */
    public UserProfile getUserProfileByNameOrFallback(String profile) {
        return new UserProfile();
    }

    public void checkWebappsAllowed(AuthCtx authCtx) throws LicenseRestrictionException {
        if (!getFeaturesStatus().webappsAllowed) {
            throw new LicenseRestrictionException("Webapps are not available in your license");
        }
    }
}
