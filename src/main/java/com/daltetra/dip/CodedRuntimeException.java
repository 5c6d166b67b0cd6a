/*
 * An unchecked exception that carries a message code beside its text. The code is stored as given,
 * null included.
 */
package com.daltetra.dip;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * An unchecked error with a message code, given to the caller in the error body.
 */
public class CodedRuntimeException extends RuntimeException {
    private final InfoMessage.MessageCode code;

    public CodedRuntimeException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
