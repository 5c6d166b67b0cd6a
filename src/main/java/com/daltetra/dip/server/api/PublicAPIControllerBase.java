package com.daltetra.dip.server.api;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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

    /** The decoded part of the request path that the mapping's trailing {@code **} matched ("" if none). */
    protected String extractPathFromRequest(HttpServletRequest req) {
        String path = UriUtils.decode(req.getAttribute(HandlerMapping.PATH_WITHIN_HANDLER_MAPPING_ATTRIBUTE).toString(), StandardCharsets.UTF_8);
        String pattern = req.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE).toString();
        return new AntPathMatcher().extractPathWithinPattern(pattern, path);
    }
}
