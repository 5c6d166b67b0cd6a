package com.daltetra.dip.server.api;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.util.UriUtils;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.utils.DKULogger;

/**
 * The base of the public API controllers ({@code /publicapi/...}).
 */
public class PublicAPIControllerBase extends DKUControllerBase {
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
        writeJSON(resp, new ResponseMessage(args.length == 0 ? fmt : String.format(fmt, args)));
    }

    protected void send404(String message, HttpServletResponse resp) throws IOException {
        sendErrorExplicit(HttpServletResponse.SC_NOT_FOUND, "NotFoundException", message, resp);
    }

    /** Rejects the request as a bad argument (HTTP 400) unless the condition holds. */
    protected void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    protected void checkArgument(boolean condition, InfoMessage.MessageCode code, String message) {
        if (!condition) throw new APIIllegalArgumentException(code, message);
    }

    protected void checkNotBlank(String value, String message) {
        require(StringUtils.isNotBlank(value), message);
    }

    /** Rejects the request as a bad argument (HTTP 400) when the value is missing. */
    protected void checkNotNull(Object value, String message) {
        require(value != null, message);
    }

    /** Sends the file as the content type, decompressed when its name ends in {@code .gz}. */
    protected void writeFileWithAutoDecompress(HttpServletResponse resp, File f, String contentType) throws IOException {
        resp.setContentType(contentType);
        try (InputStream in = f.getName().endsWith(".gz") ? new GZIPInputStream(new FileInputStream(f)) : new FileInputStream(f)) {
            in.transferTo(resp.getOutputStream());
        }
    }

    /** Sends the file as an attachment of the given name. */
    protected void writeFileForDownload(HttpServletResponse resp, File f, String contentType, String fileName) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            writeStream(resp, in, contentType, fileName);
        }
    }

    /** Sends the stream as an attachment of the given name. */
    protected void writeStream(HttpServletResponse resp, InputStream in, String contentType, String fileName) throws IOException {
        resp.setContentType(contentType);
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\"");
        in.transferTo(resp.getOutputStream());
    }

    /** The raw body of the request. */
    protected byte[] getRequestBodyData(HttpServletRequest req) throws IOException {
        return req.getInputStream().readAllBytes();
    }

    /** The decoded part of the request path that the mapping's trailing {@code **} matched ("" if none). */
    protected String extractPathFromRequest(HttpServletRequest req) {
        String path = UriUtils.decode(req.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString(), StandardCharsets.UTF_8);
        String pattern = req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();
        return new AntPathMatcher().extractPathWithinPattern(pattern, path);
    }
}
