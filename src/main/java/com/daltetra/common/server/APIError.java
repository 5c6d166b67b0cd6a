package com.daltetra.common.server;

/**
 * The JSON body of an error answer.
 */
public class APIError extends SerializedError {
    public String errorType;
    public String message;
    public String code;
    public String stackTraceStr;
}
