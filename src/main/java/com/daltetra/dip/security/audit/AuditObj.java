/*
 * Wraps a JSON object and edits it in place. with and without change the wrapped object and return
 * the same wrapper, so calls chain and get returns the edited result.
 */
package com.daltetra.dip.security.audit;

import com.google.gson.JsonObject;

/**
 * The fields of an audit message as a {@link com.daltetra.dip.server.controllers.AuditTransformer} sees them.
 */
public class AuditObj {
    private final JsonObject obj;

    public AuditObj(JsonObject obj) {
        this.obj = obj;
    }

    public JsonObject get() {
        return obj;
    }

    /**
     * True only if every key is present; with no keys it returns true.
     */
    public boolean has(String... keys) {
        for (String k : keys) {
            if (!obj.has(k)) return false;
        }
        return true;
    }

    public AuditObj without(String... keys) {
        for (String k : keys) obj.remove(k);
        return this;
    }

    public AuditObj with(String key, String value) {
        obj.addProperty(key, value);
        return this;
    }
}
