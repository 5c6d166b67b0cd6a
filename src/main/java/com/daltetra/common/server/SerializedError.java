/*
 * Copies what is known of an exception into plain string fields. These can be written as JSON and
 * read back without the exception class.
 */
package com.daltetra.common.server;

import org.apache.commons.lang.exception.ExceptionUtils;

import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;

/**
 * An error kept as JSON after the call or task that raised it; {@link APIError} is the one answered.
 */
public class SerializedError {
    public String errorType;
    public String message;
    public String code;
    public String stackTraceStr;
    public String title;
    /** The message of the error and of its causes. */
    public String detailedMessage;
    public String stackTrace;

    public SerializedError() {
    }

    /** The error of the exception: its class, message and code, and its stack when asked. */
    public SerializedError(Throwable e, boolean withStack) {
        errorType = e.getClass().getName();
        message = e.getMessage();
        // Title and message both take the exception's own message without its causes; the causes
        // go into detailedMessage.
        title = e.getMessage();
        detailedMessage = com.daltetra.dip.utils.ExceptionUtils.getMessageWithCauses(e);
        // A code is set only when the exception carries one, so code otherwise stays null.
        if (e instanceof CodedException ce && ce.getCode() != null) code = ce.getCode().getCode();
        if (e instanceof CodedIOException ce && ce.getCode() != null) code = ce.getCode().getCode();
        // Both stack fields get the same text, and both stay null when no stack is asked for.
        if (withStack) stackTraceStr = stackTrace = ExceptionUtils.getStackTrace(e);
    }
}
