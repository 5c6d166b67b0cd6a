package com.daltetra.dip.code;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Code environment models.
 */
public class CodeEnvModel {
    /** What an update of an environment did. */
    public static class EnvUpdateResult {
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
}
