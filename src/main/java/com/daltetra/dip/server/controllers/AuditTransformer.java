/*
 * A hook that edits an audit object in place; it returns nothing.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.audit.AuditObj;

/**
 * Rewrites the audit message of an {@link AuditedCall} before it is written.
 */
public interface AuditTransformer {
    void transform(AuditObj obj);
}
