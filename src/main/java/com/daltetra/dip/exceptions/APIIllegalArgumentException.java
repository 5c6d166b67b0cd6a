/*
 * Unchecked exception for rejected API input. Because it extends IllegalArgumentException, any
 * handler for that type also catches it, and the public final code travels with it.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * A bad argument given to the public API (HTTP 400), with a message code.
 */
public class APIIllegalArgumentException extends IllegalArgumentException {
    public final InfoMessage.MessageCode code;

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public APIIllegalArgumentException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }
}
