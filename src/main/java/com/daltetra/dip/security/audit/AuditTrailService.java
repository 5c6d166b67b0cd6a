/*
 * Builds audit messages as EmittableAuditObj, started by generic, emittable or failure and filled
 * with with calls. emit writes each one as a JSON line appended to the log file. Every message
 * gets a timestamp and a msgType at creation. The user comes from the thread's transaction, from
 * the audit context, or from the caller passed in. Writes are synchronized on the service, so
 * lines from concurrent threads do not interleave.
 */
package com.daltetra.dip.security.audit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;

import org.springframework.stereotype.Service;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * The audit trail: one JSON object a line in {@code run/audit/audit.log}.
 */
@Service
public class AuditTrailService {
    private static final DKULogger logger = DKULogger.getLogger("dku.audit");

    /** An audit message being built; {@link #emit()} writes it. */
    public class EmittableAuditObj {
        private final JsonObject obj = new JsonObject();

        EmittableAuditObj(String msgType) {
            // ISO-8601 text in UTC, from Instant.toString.
            obj.addProperty("timestamp", Instant.now().toString());
            obj.addProperty("msgType", msgType);
        }

        public EmittableAuditObj with(String key, Object value) {
            // Values go through Gson's tree conversion, so objects and collections become nested
            // JSON. A repeated key replaces the earlier value.
            obj.add(key, JSON.gson().toJsonTree(value));
            return this;
        }

        public EmittableAuditObj withAll(Map<String, ?> values) {
            values.forEach(this::with);
            return this;
        }

        public void emit() {
            write(obj);
        }
    }

    /** A message of the given type, with the user of the thread's transaction when there is one. */
    public EmittableAuditObj generic(String msgType) {
        EmittableAuditObj o = new EmittableAuditObj(msgType);
        try {
            // retrieve is expected to throw IllegalStateException when the thread has no
            // transaction, which sends control to the fallback below.
            AuthCtx user = TransactionContext.retrieve().getUser();
            if (user != null) o.with("authUser", user.getIdentifier());
        } catch (IllegalStateException noTransaction) {
            // Outside a transaction, the message has the request's audit context, if any.
            AuthCtx user = AuditContextBase.getAuthContext();
            if (user != null) o.with("authUser", user.getIdentifier());
        }
        return o;
    }

    /**
     * A message of the audit topic ({@code allcalls}: the trail of all calls), by the caller when one
     * is given; its type is set with {@code with("msgType", ...)}.
     */
    public EmittableAuditObj emittable(String topic, AuthCtx authCtx) {
        // msgType starts as JSON null here; a later with("msgType", ...) replaces it.
        EmittableAuditObj o = new EmittableAuditObj(null).with("topic", topic);
        if (authCtx != null) o.with("authUser", authCtx.getIdentifier());
        return o;
    }

    public EmittableAuditObj failure(String msgType, Throwable t) {
        // String.valueOf turns a null exception message into the text "null" instead of failing.
        return generic(msgType).with("failure", true).with("error", String.valueOf(t.getMessage()));
    }

    private synchronized void write(JsonObject obj) {
        File f = ApplicationConfigurator.getFile("run", "audit", "audit.log");
        try {
            // The directories are created on every write, so a message can still be written when
            // the folder does not exist yet.
            Files.createDirectories(f.getParentFile().toPath());
            Files.writeString(f.toPath(), JSON.json(obj) + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // An I/O failure is logged and the message is dropped, so emit never throws for it.
            logger.error("Cannot write audit message " + obj, e);
        }
    }
}
