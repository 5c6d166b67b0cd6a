/*
 * Emits one audit message for each call to a handler annotated with AuditedCall, once the response
 * is complete. The annotation's value holds the message at index 1 and key/value pairs from index
 * 2. Each of these is expanded by substitute and passed through the optional transformer, then
 * attached together with the caller's identifier and a failure flag. A failure to transform or to
 * resolve the caller is swallowed, so the message is still emitted.
 */
package com.daltetra.dip.server.web;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ValueConstants;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.audit.AuditObj;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditTransformer;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.google.gson.JsonObject;

/**
 * Writes the audit message of each {@link AuditedCall} once the call is done, with {@code ${name}}
 * replaced by the path variable or request parameter of that name (or the parameter's declared default),
 * and the caller when known.
 */
@Component
public class AuditInterceptor implements HandlerInterceptor {
    /**
     * Matches ${name}, capturing up to the first closing brace; an unclosed ${ is left in the text
     * as it is.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    @Autowired private AuditTrailService auditTrailService;
    @Autowired private MetaAuthService authService;

    @Override
    public void afterCompletion(HttpServletRequest req, HttpServletResponse resp, Object handler, Exception ex) {
        // Cleared before any early return, so the audit context is reset after every request,
        // audited or not.
        AuditContextBase.clear();
        if (!(handler instanceof HandlerMethod hm)) return;
        AuditedCall audited = hm.getMethodAnnotation(AuditedCall.class);
        if (audited == null) return;
        String[] kv = audited.value();
        @SuppressWarnings("unchecked")
        Map<String, String> pathVariables = (Map<String, String>) req.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
        AuditTrailService.EmittableAuditObj obj = auditTrailService.generic(substitute(kv[1], req, pathVariables, hm));
        JsonObject fields = new JsonObject();
        // Pairs are read two at a time from index 2, and the i + 1 < kv.length bound skips a
        // trailing key with no value.
        for (int i = 2; i + 1 < kv.length; i += 2) {
            fields.addProperty(kv[i], substitute(kv[i + 1], req, pathVariables, hm));
        }
        // AuditTransformer.class itself means no transformer. Any other class is built through its
        // no-argument constructor on every call.
        if (audited.transformer() != AuditTransformer.class) {
            try {
                audited.transformer().getDeclaredConstructor().newInstance().transform(new AuditObj(fields));
            } catch (ReflectiveOperationException | RuntimeException e) {
                // The message goes as the call gave it.
            }
        }
        // Copied only after the transformer ran, so its changes to fields are what gets emitted.
        fields.entrySet().forEach(e -> obj.with(e.getKey(), e.getValue()));
        try {
            obj.with("authUser", authService.getTicketOrKey_NT(req).getIdentifier());
        } catch (DKUSecurityException | RuntimeException e) {
            // The caller could not be resolved: the message goes without it.
        }
        // A status of 400 or more marks the call as failed, which covers error answers written by
        // APIExceptionHandler.
        if (resp.getStatus() >= 400 || ex != null) obj.with("failure", true);
        obj.emit();
    }

    private static String substitute(String value, HttpServletRequest req, Map<String, String> pathVariables, HandlerMethod hm) {
        Matcher m = VARIABLE.matcher(value);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String name = m.group(1);
            // A path variable wins over a request parameter of the same name, then comes the
            // declared default, then an empty string. Example: "Deleted ${id}" with path variable
            // id=42 gives "Deleted 42".
            String v = pathVariables != null && pathVariables.containsKey(name) ? pathVariables.get(name) : req.getParameter(name);
            if (v == null) v = defaultValue(hm, name);
            // quoteReplacement keeps $ and \ in values literal instead of reading them as group
            // references.
            m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? "" : v));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The default value that the handler declares for the request parameter of that name, if any. */
    private static String defaultValue(HandlerMethod hm, String name) {
        for (MethodParameter p : hm.getMethodParameters()) {
            RequestParam rp = p.getParameterAnnotation(RequestParam.class);
            // DEFAULT_NONE is Spring's marker for no declared default, so such parameters are
            // passed over.
            if (rp == null || ValueConstants.DEFAULT_NONE.equals(rp.defaultValue())) continue;
            // Without an explicit name, the reflected parameter name is used, which matches the
            // source name only when the class was compiled with parameter names kept.
            String paramName = !rp.name().isEmpty() ? rp.name() : p.getParameter().getName();
            if (name.equals(paramName)) return rp.defaultValue();
        }
        return null;
    }
}
