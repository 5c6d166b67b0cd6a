package com.daltetra.dip.server.services.licensing;

import org.springframework.stereotype.Service;

/**
 * The features the instance's licence allows. No licence is installed here, so none is.
 */
@Service
public class LicenseEnforcementService {
    public AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus getFeaturesStatus() {
        return new AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus();
    }
}
