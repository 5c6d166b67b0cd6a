/*
 * Maps every exception that reaches this handler to an HTTP status and a JSON APIError body. The
 * body holds the exception's class name, its message and, when the exception carries one, its
 * error code. Only the 500 case is logged.
 */
package com.daltetra.dip.server.web;

import java.io.FileNotFoundException;
import java.io.IOException;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.TypeMismatchException;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.exceptions.APIIllegalArgumentException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.nodeclients.NodeHTTPClient.NodeCallException;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonParseException;

/**
 * Turns the exceptions of the handlers into JSON error answers: security 403, not found 404,
 * bad argument 400, a remote node's 4xx its status, anything else 500.
 */
@ControllerAdvice
public class APIExceptionHandler {
    private static final DKULogger logger = DKULogger.getLogger("dku.controllers");

    @ExceptionHandler(Exception.class)
    public void handle(Exception e, HttpServletResponse resp) throws IOException {
        int status;
        // The checks run in order and the first match wins, so an exception that fits two branches
        // gets the earlier status.
        if (e instanceof DKUSecurityException || e instanceof SecurityException) {
            status = HttpServletResponse.SC_FORBIDDEN;
        } else if (e instanceof NotFoundException || e instanceof FileNotFoundException) {
            status = HttpServletResponse.SC_NOT_FOUND;
        } else if (e instanceof IllegalArgumentException || e instanceof DKUControllerBase.MalformedRequestException
                || e instanceof org.springframework.http.converter.HttpMessageNotReadableException
                || e instanceof TypeMismatchException || e instanceof JsonParseException) {
            status = HttpServletResponse.SC_BAD_REQUEST;
        } else if (e instanceof NodeCallException nce && nce.status / 100 == 4) {
            status = nce.status;
        } else if (e instanceof ErrorResponse er) {
            // Spring's web exceptions that implement ErrorResponse keep the status they carry.
            status = er.getStatusCode().value();
        } else {
            status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            logger.error("Request failed", e);
        }
        APIError error = new APIError();
        error.errorType = e.getClass().getName();
        error.message = e.getMessage();
        // These four checks run one after another, so an exception that matched several keeps the
        // last one's code.
        if (e instanceof CodedException ce && ce.getCode() != null) error.code = ce.getCode().getCode();
        if (e instanceof CodedIOException ce && ce.getCode() != null) error.code = ce.getCode().getCode();
        if (e instanceof APIIllegalArgumentException ae && ae.code != null) error.code = ae.code.getCode();
        if (e instanceof CodedRuntimeException ce && ce.getCode() != null) error.code = ce.getCode().getCode();
        // resetBuffer drops any body the handler had already buffered but keeps the headers. Per
        // the servlet API, it throws IllegalStateException on a committed response.
        resp.resetBuffer();
        resp.setStatus(status);
        DKUControllerBase.writeJSONString(resp, JSON.json(error));
    }
}
