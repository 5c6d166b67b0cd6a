/*
 * Adds small helpers to the shared controller base: writing an empty JSON object, argument checks
 * that throw IllegalArgumentException, and writing an object as JSON through a dedicated Gson
 * setup.
 */
package com.daltetra.dip.server.controllers;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * The base of the internal controllers ({@code /api/...}).
 */
public class DIPInternalControllerBase extends DKUControllerBase {
    /** Answers {@code {}}. */
    protected void writeEmptyJSONObj(HttpServletResponse resp) throws IOException {
        // The literal is written as is; no object is serialized.
        writeJSONString(resp, "{}");
    }

    /** Rejects the request as a bad argument (HTTP 400) when the value is blank. */
    protected void checkNotBlank(String value, String message) {
        // Null and strings made only of whitespace both fail, as String.isBlank counts the latter
        // as blank.
        if (value == null || value.isBlank()) throw new IllegalArgumentException(message);
    }

    /** Rejects the request as a bad argument (HTTP 400) when the value is missing. */
    protected void checkNotNull(Object value, String message) {
        // Only null fails; empty strings and empty collections pass.
        if (value == null) throw new IllegalArgumentException(message);
    }

    /** Writes the object as JSON with its null fields, refusing NaN and infinite numbers. */
    protected void writeJSONWithNoNaNAndNull(HttpServletResponse resp, Object o) throws IOException {
        // The object is turned into a string by the Gson from JSON.gsonForNoNaNAndNull, then
        // written through the same string writer as the empty object.
        writeJSONString(resp, JSON.gsonForNoNaNAndNull().toJson(o));
    }
}
