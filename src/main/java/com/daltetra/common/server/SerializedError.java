package com.daltetra.common.server;

/**
 * An error kept as JSON after the call or task that raised it; {@link APIError} is the one answered.
 */
public class SerializedError {
}
