package com.daltetra.dip.server.services.licensing;

/**
 * The licence limits of the instance.
 */
public class LimitsStatusComputer {
    /** An action refused because it would go past a limit of the licence. */
    public static class LicenseLimitException extends Exception {
        public LicenseLimitException(String message) {
            super(message);
        }
    }
}
