/*
 * Checked exception that pairs a message with a MessageCode fixed at construction. Callers must
 * declare or catch it, and getCode returns that code unchanged.
 */
package com.daltetra.dip.exceptions;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * A checked exception that carries a message code, sent back to API callers with the message.
 */
public class CodedException extends Exception {
    private final InfoMessage.MessageCode code;

    public CodedException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public CodedException(InfoMessage.MessageCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
