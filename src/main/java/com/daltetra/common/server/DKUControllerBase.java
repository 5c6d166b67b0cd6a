/*
 * Gives controllers one way to answer with JSON or an error, and to read a JSON request body into
 * a type. Bodies are written through the response's writer, except in writeJsonToOutputStream,
 * which uses the output stream; a servlet response allows only one of the two. A request body is
 * read in full from the input stream, which a request delivers only once, so each request can be
 * read by only one of the getRequestBodyAs methods.
 */
package com.daltetra.common.server;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

/**
 * What every controller shares: JSON answers and error answers. Answers are not flushed, so a
 * handler may still set the status after writing the body.
 */
public class DKUControllerBase {
    /** The request is not well formed (HTTP 400). */
    public static class MalformedRequestException extends RuntimeException {
        public MalformedRequestException(String message) {
            super(message);
        }

        public MalformedRequestException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static void writeJSONString(HttpServletResponse resp, String json) throws IOException {
        // Type and encoding are set before getWriter is called, because the servlet API ignores an
        // encoding set after the writer is taken.
        resp.setContentType("application/json");
        resp.setCharacterEncoding("UTF-8");
        PrintWriter w = resp.getWriter();
        w.write(json);
    }

    public static void sendErrorExplicit(int status, String errorType, String message, HttpServletResponse resp) throws IOException {
        APIError error = new APIError();
        error.errorType = errorType;
        error.message = message;
        // The status is set before the body is written, because a response that has already
        // started sending can no longer change its status.
        resp.setStatus(status);
        writeJSONString(resp, JSON.json(error));
    }

    protected void writeJSON(HttpServletResponse resp, Object o) throws IOException {
        writeJSONString(resp, JSON.json(o));
    }

    /** Writes the object as JSON to the answer, leaving its status and content type as they are. */
    protected void writeJsonToOutputStream(HttpServletResponse resp, Object o) throws IOException {
        // This uses the output stream, so it fails on a response whose writer was already taken,
        // for example by writeJSON.
        resp.getOutputStream().write(JSON.json(o).getBytes(StandardCharsets.UTF_8));
    }

    protected <T> T getRequestBodyAs(HttpServletRequest req, Class<T> clazz) throws IOException, MalformedRequestException {
        return getRequestBodyAs(req, com.google.gson.reflect.TypeToken.get(clazz));
    }

    protected <T> T getRequestBodyAs(HttpServletRequest req, com.google.gson.reflect.TypeToken<T> type) throws IOException, MalformedRequestException {
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        try {
            T ret = JSON.parse(body, type);
            // A null parse result is refused as an empty body, so callers never get null from this
            // method.
            if (ret == null) throw new MalformedRequestException("Empty request body");
            return ret;
        } catch (JsonParseException e) {
            // Only JSON syntax errors become MalformedRequestException; an IOException from
            // reading the body passes through as it is.
            throw new MalformedRequestException("Invalid JSON in request body: " + e.getMessage(), e);
        }
    }

    /** The body parsed as the type; null when the body is empty. */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, com.google.gson.reflect.TypeToken<T> type) throws IOException, MalformedRequestException {
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        try {
            // A blank body, such as whitespace only, gives null without parsing, where
            // getRequestBodyAs would refuse it.
            return body.isBlank() ? null : JSON.parse(body, type);
        } catch (JsonParseException e) {
            throw new MalformedRequestException("Invalid JSON in request body: " + e.getMessage(), e);
        }
    }

    /** The body parsed as the class; null when the body is empty. */
    protected <T> T getRequestBodyAsOrNull(HttpServletRequest req, Class<T> clazz) throws IOException, MalformedRequestException {
        String body = new String(req.getInputStream().readAllBytes(), "UTF-8");
        try {
            return body.isBlank() ? null : JSON.parse(body, clazz);
        } catch (JsonParseException e) {
            throw new MalformedRequestException("Invalid JSON in request body: " + e.getMessage(), e);
        }
    }
}
