/*
 * Holds the response form returned when a code studio is created: the studio plus its messages.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.InfoMessage;

/**
 * Code studios as the internal routes show them.
 */
public class CodeStudiosController {
    /** The new code studio, with what its creation reported (e.g. a template not built yet). */
    public static class CodeStudioObjectCreateResponse {
        public CodeStudioObject codeStudio;
        /**
         * Starts as an empty list rather than null, so messages can be added without a check.
         */
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }
}
