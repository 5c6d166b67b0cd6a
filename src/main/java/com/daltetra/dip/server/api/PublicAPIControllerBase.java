/*
 * Shared helpers for the public API controllers, in three groups. Some write JSON, files or
 * streams into the servlet response. Some check arguments by throwing IllegalArgumentException or
 * APIIllegalArgumentException. Others build error bodies. Only send404, sendErrorExplicit and
 * sendErrorFromThrowableNoStack choose a status; the writing helpers leave it as it is. None of
 * them returns early on its own, so the calling controller must stop after sending an error.
 */
package com.daltetra.dip.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.ContentDisposition;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UriUtils;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.stream.JsonWriter;

/**
 * The base of the public API controllers ({@code /publicapi/...}).
 */
public class PublicAPIControllerBase extends DKUControllerBase {
    /**
     * Static and protected, so every subclass logs under the one dku.publicapi name.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.publicapi");

    public static class ResponseMessage {
        public String msg;

        public ResponseMessage(String msg) {
            this.msg = msg;
        }
    }

    public static class ResponseMessageWithId extends ResponseMessage {
        public String id;

        public ResponseMessageWithId(String id, String msg) {
            super(msg);
            this.id = id;
        }
    }

    /** Answers {@code {"msg": ...}} with the formatted message. */
    protected void writeMessage(HttpServletResponse resp, String fmt, Object... args) throws IOException {
        // With no args the text is sent as it is. E.g. "done 100%" goes out unchanged with no
        // args, but with any argument String.format rejects the trailing %.
        writeJSON(resp, new ResponseMessage(args.length == 0 ? fmt : String.format(fmt, args)));
    }

    /** Writes the object as JSON with its null fields; NaN and infinite numbers are refused. */
    protected void writeJSONWithNoNaNAndNull(HttpServletResponse resp, Object o) throws IOException {
        writeJSONString(resp, JSON.gsonForNoNaNAndNull().toJson(o));
    }

    /** Marks the answer as not to be cached (API answers, event streams). */
    protected void setHeader(HttpServletResponse resp) {
        resp.setHeader("Cache-Control", "no-cache");
    }

    protected void send404(String message, HttpServletResponse resp) throws IOException {
        // Writes a 404 with error type NotFoundException instead of throwing, so the caller must
        // return afterwards.
        sendErrorExplicit(HttpServletResponse.SC_NOT_FOUND, "NotFoundException", message, resp);
    }

    /** Writes the elements as a JSON array while they are read, then closes the stream. */
    protected void streamJSONArray(HttpServletResponse resp, Stream<?> elements) throws IOException {
        // try-with-resources closes the stream even when serialization fails midway; the response
        // may then hold a partial array.
        try (elements) {
            resp.setContentType("application/json;charset=utf-8");
            // The writer is flushed but not closed, which leaves the servlet output stream to the
            // container.
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            writer.beginArray();
            Iterator<?> it = elements.iterator();
            while (it.hasNext()) {
                Object e = it.next();
                // Serialized by its runtime class, so subclasses keep their own fields; a null
                // element throws NullPointerException at getClass.
                JSON.gson().toJson(e, e.getClass(), writer);
            }
            writer.endArray();
            writer.flush();
        }
    }

    /** Rejects the request as a bad argument (HTTP 400) unless the condition holds. */
    protected void require(boolean condition, String message) {
        // A plain IllegalArgumentException, while checkArgument throws one that carries a message
        // code.
        if (!condition) throw new IllegalArgumentException(message);
    }

    protected void checkArgument(boolean condition, InfoMessage.MessageCode code, String message) {
        // The code travels with the exception, e.g.
        // PublicAPICodes.ERR_PUBLICAPI_INVALID_PARAMETER.
        if (!condition) throw new APIIllegalArgumentException(code, message);
    }

    protected void checkNotBlank(String value, String message) {
        // Blank means null, empty or only whitespace, so "  " is refused.
        require(StringUtils.isNotBlank(value), message);
    }

    /** Rejects the request as a bad argument (HTTP 400) when the value is missing. */
    protected void checkNotNull(Object value, String message) {
        require(value != null, message);
    }

    /** Sends the file as the content type, decompressed when its name ends in {@code .gz}. */
    protected void writeFileWithAutoDecompress(HttpServletResponse resp, File f, String contentType) throws IOException {
        resp.setContentType(contentType);
        // The .gz test is on the file name only and is case-sensitive, so data.GZ is sent as
        // stored. No content length is set, since the decompressed size is not known in advance.
        try (InputStream in = f.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(f)) : new FileInputStream(f)) {
            in.transferTo(resp.getOutputStream());
        }
    }

    /** Sends the file as an attachment of that name. */
    protected void writeFileForDownload(HttpServletResponse resp, File f, String contentType, String fileName) throws IOException {
        resp.setContentType(contentType);
        // The length is the file's size on disk. For a missing file it is 0, and the
        // FileInputStream below then throws after the headers are set.
        resp.setContentLengthLong(f.length());
        // With UTF-8 given, Spring encodes the name, so names with non-ASCII characters survive,
        // unlike the plain quoted name of writeStream.
        resp.setHeader("Content-Disposition", ContentDisposition.attachment().filename(fileName, StandardCharsets.UTF_8).build().toString());
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(resp.getOutputStream());
        }
    }

    /** Sends the file as the content type. */
    protected void writeFile(HttpServletResponse resp, File f, String contentType) throws IOException {
        resp.setContentType(contentType);
        resp.setContentLengthLong(f.length());
        try (InputStream in = new FileInputStream(f)) {
            in.transferTo(resp.getOutputStream());
        }
    }

    /** The constant of that name, in any case; a bad argument (400) when there is none. */
    protected <E extends Enum<E>> E parseEnumFromString(String value, Class<E> clazz) {
        require(value != null, "Missing value for " + clazz.getSimpleName());
        try {
            // Trims and upper-cases before the lookup, e.g. " admin " finds ADMIN; constants with
            // lowercase letters can never match.
            return Enum.valueOf(clazz, value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // Rethrown with the raw value and the enum's name, and still an
            // IllegalArgumentException, so it counts as a bad argument.
            throw new IllegalArgumentException("Invalid " + clazz.getSimpleName() + ": " + value);
        }
    }

    /** Sends the error with that status, as the exception handler would, without its stack. */
    protected void sendErrorFromThrowableNoStack(Throwable e, int status, HttpServletResponse resp) throws IOException {
        APIError error = new APIError();
        error.errorType = e.getClass().getName();
        error.message = e.getMessage();
        // Both coded exception kinds are checked; a null code leaves error.code unset.
        if (e instanceof CodedIOException ce && ce.getCode() != null) error.code = ce.getCode().getCode();
        if (e instanceof CodedException ce && ce.getCode() != null) error.code = ce.getCode().getCode();
        // The status is set before the body is written, since writing may commit the response.
        resp.setStatus(status);
        writeJSONString(resp, JSON.json(error));
    }

    /** Sends the stream as an attachment of the given name. */
    protected void writeStream(HttpServletResponse resp, InputStream in, String contentType, String fileName) throws IOException {
        resp.setContentType(contentType);
        // Double quotes are stripped so the name cannot end the quoted value; other characters go
        // in as they are. The caller keeps the stream, which is not closed here.
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        in.transferTo(resp.getOutputStream());
    }

    /** The raw body of the request. */
    protected byte[] getRequestBodyData(HttpServletRequest req) throws IOException {
        // Reads the whole body into memory, with no size limit applied here.
        return req.getInputStream().readAllBytes();
    }

    /** The decoded part of the request path that the mapping's trailing {@code **} matched ("" if none). */
    protected String extractPathFromRequest(HttpServletRequest req) {
        // Only works inside a request dispatched by Spring MVC, where both attributes are set;
        // elsewhere toString throws NullPointerException. The path is URL-decoded before matching,
        // so %20 arrives as a space.
        String path = UriUtils.decode(req.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString(), StandardCharsets.UTF_8);
        String pattern = req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();
        return new AntPathMatcher().extractPathWithinPattern(pattern, path);
    }

    /** Whether the stack of a failure tells more than its message: not for refused or malformed requests. */
    protected boolean exceptionStackIsWorthPrintingInLogs(Throwable e) {
        // instanceof also matches subclasses of these types, so their stacks are skipped too.
        return !(e instanceof DKUSecurityException || e instanceof IllegalArgumentException || e instanceof MalformedRequestException
                || e instanceof NotFoundException || e instanceof UnsupportedOperationException);
    }
}
