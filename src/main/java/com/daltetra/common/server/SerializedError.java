package com.daltetra.common.server;

import java.io.PrintWriter;
import java.io.StringWriter;

import com.daltetra.dip.utils.ExceptionUtils;

/**
 * An error kept as JSON after the call or task that raised it; {@link APIError} is the one answered.
 */
public class SerializedError {
    public String title;
    /** The message of the error and of its causes. */
    public String detailedMessage;
    public String stackTrace;

    public SerializedError() {
    }

    public SerializedError(Throwable t, boolean withStackTrace) {
        this.title = t.getMessage();
        this.detailedMessage = ExceptionUtils.getMessageWithCauses(t);
        if (withStackTrace) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            this.stackTrace = sw.toString();
        }
    }
}
