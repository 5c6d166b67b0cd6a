package com.daltetra.common.server;

/**
 * The JSON body of an error answer (its fields are those of {@link SerializedError}).
 */
public class APIError extends SerializedError {
}
