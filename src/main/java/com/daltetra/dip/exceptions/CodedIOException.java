/*
 * An IOException subtype with a MessageCode, so it passes through any method that declares
 * IOException and still keeps its code for getCode.
 */
package com.daltetra.dip.exceptions;

import java.io.IOException;

import com.daltetra.dip.coremodel.InfoMessage;

/**
 * An I/O failure that carries a message code, sent back to API callers with the message.
 */
public class CodedIOException extends IOException {
    private final InfoMessage.MessageCode code;

    public CodedIOException(InfoMessage.MessageCode code, String message) {
        super(message);
        this.code = code;
    }

    public InfoMessage.MessageCode getCode() {
        return code;
    }
}
