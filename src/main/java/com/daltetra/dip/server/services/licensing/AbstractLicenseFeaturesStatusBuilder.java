/*
 * Holds the licence feature flags that the licensing services hand out. Every flag is a plain
 * boolean that starts false, and LicenseEnforcementService returns it without setting any.
 */
package com.daltetra.dip.server.services.licensing;

/**
 * Builds which features the instance's licence allows.
 */
public abstract class AbstractLicenseFeaturesStatusBuilder {
    /** The features the licence allows; all off when there is no licence. */
    public static class LicenseFeaturesStatus {
        public boolean temporalTriggerAllowed;
        public boolean allScenarioTriggersAllowed;
        public boolean businessAppsAllowed;
        public boolean agentReviewAllowed;
        public boolean modelsExportAllowed;
        public boolean webappsAllowed;
        public boolean rAllowed;
        public boolean bundlesAllowed;
        public boolean apiNodeAllowed;
    }
}
