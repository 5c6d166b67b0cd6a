/*
 * Records which users trust a webapp's code, keyed by a SHA-256 of that code. A caller first
 * computes the fingerprint with precomputeFingerprintIfPossiblyNeeded_T, inside a transaction it
 * already holds. It then passes the fingerprint to the _NT methods, which open their own read or
 * write transactions. read loads the stored record and swaps in an empty one whenever the stored
 * fingerprint differs, so trust given to older code is dropped at the next write. report turns a
 * record into the view one caller gets.
 */
package com.daltetra.dip.security.trust;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;

/**
 * Trust in the code of webapps: users trust the code as it is (its fingerprint, a SHA-256 of its
 * type and params with the code), for themselves or, as project admins, for everybody. Trust is kept
 * in {@code config/projects/<KEY>/trusted-code/webapps/<id>.json} and ends when the code changes.
 */
@Service
public class TrustedCodeService {
    @Autowired private WebAppsService webAppsService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    /**
     * Returned to callers; trustedBy lists the users named in the record, while trust for
     * everybody only shows in trustedForEverybody.
     */
    public static class TrustedCodeCheckReport {
        public String fingerprint;
        /** Whether the caller trusts the code, or everybody does. */
        public boolean trusted;
        public boolean trustedForEverybody;
        public List<String> trustedBy = new ArrayList<>();
    }

    /**
     * Stored JSON form of the trust for one webapp; fingerprint ties it to one version of the
     * code, and users holds identifiers from getAssociatedDSSUserOrIdentifier, kept free of
     * duplicates by trustWebApp_NT.
     */
    static class TrustRecord {
        String fingerprint;
        boolean everybody;
        List<String> users = new ArrayList<>();
    }

    /**
     * Relative to the transaction's root, with key and id inserted as given; e.g. project P and
     * webapp w give projects/P/trusted-code/webapps/w.json.
     */
    static String path(String projectKey, String webAppId) {
        return "projects/" + projectKey + "/trusted-code/webapps/" + webAppId + ".json";
    }

    /** The fingerprint of the webapp's code, in the thread's transaction; null when the webapp does not exist. */
    public String precomputeFingerprintIfPossiblyNeeded_T(AuthCtx authCtx, String projectKey, String webAppId) throws Exception {
        WebApp w = webAppsService.getOrNullUnsafe(projectKey, webAppId);
        if (w == null) return null;
        // The hashed text is the type, a newline, then the params as JSON, encoded as UTF-8, so
        // any change to either gives a new fingerprint that read treats as untrusted.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((w.type + "\n" + JSON.json(w.params)).getBytes(StandardCharsets.UTF_8));
        // Lowercase hex, 64 characters for the 32-byte digest.
        return HexFormat.of().formatHex(digest);
    }

    /** Trusting for oneself takes reading the project, for everybody administering it. */
    public void checkCanTrust_NT(AuthCtx authCtx, String projectKey, String webAppId, boolean trustForEverybody, String fingerprint) throws DKUSecurityException {
        // The read transaction only wraps the privilege check and is closed before the fingerprint
        // test.
        try (Transaction t = transactionService.beginRead()) {
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    trustForEverybody ? Privileges.ProjectLevelPrivilegeType.ADMIN : Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        // The check needs ADMIN for everybody and READ_CONF for oneself. Only after it, a null
        // fingerprint, which precompute returns for a missing webapp, becomes a NotFoundException.
        if (fingerprint == null) throw new NotFoundException("Webapp '" + webAppId + "' in '" + projectKey + "' doesn't exist");
    }

    public TrustedCodeCheckReport trustWebApp_NT(AuthCtx authCtx, String projectKey, String webAppId, boolean trustForEverybody, String fingerprint) {
        // The read and the write happen in one write transaction as the caller, so the record read
        // is the one overwritten. It is rewritten and committed even when the user was already
        // listed.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // A record for another fingerprint comes back empty, so trusting new code discards
            // earlier users and the everybody flag.
            TrustRecord r = read(projectKey, webAppId, fingerprint);
            // Trust for everybody only sets the flag; the caller is not added to users.
            if (trustForEverybody) {
                r.everybody = true;
            } else if (!r.users.contains(authCtx.getAssociatedDSSUserOrIdentifier())) {
                r.users.add(authCtx.getAssociatedDSSUserOrIdentifier());
            }
            t.writeObject(path(projectKey, webAppId), r);
            t.commit("Trust code of webapp " + projectKey + "." + webAppId + (trustForEverybody ? " for everybody" : ""));
            return report(authCtx, r);
        }
    }

    /** After the caller wrote the webapp's code: the caller trusts it, unless it is trusted already. */
    public void autoTrustIfNeededWebApp_NT(AuthCtx authCtx, String projectKey, String webAppId, String fingerprint) {
        // A null fingerprint means the webapp does not exist, so nothing is trusted.
        if (fingerprint == null) return;
        boolean trusted;
        // Checks in a read transaction first, so nothing is written when the caller, or everybody,
        // already trusts this fingerprint.
        try (Transaction t = transactionService.beginRead()) {
            trusted = report(authCtx, read(projectKey, webAppId, fingerprint)).trusted;
        }
        // Always personal trust, and it does not go through the checks of checkCanTrust_NT.
        if (!trusted) trustWebApp_NT(authCtx, projectKey, webAppId, false, fingerprint);
    }

    /**
     * Uses the transaction bound to the thread, so callers must open one first. A missing file or
     * another fingerprint gives a new record that holds only the fingerprint.
     */
    private TrustRecord read(String projectKey, String webAppId, String fingerprint) {
        TrustRecord r = TransactionContext.retrieve().readObjectUnsafe(path(projectKey, webAppId), TrustRecord.class);
        if (r == null || !fingerprint.equals(r.fingerprint)) {
            r = new TrustRecord();
            r.fingerprint = fingerprint;
        }
        return r;
    }

    private static TrustedCodeCheckReport report(AuthCtx authCtx, TrustRecord r) {
        TrustedCodeCheckReport ret = new TrustedCodeCheckReport();
        ret.fingerprint = r.fingerprint;
        ret.trustedForEverybody = r.everybody;
        ret.trustedBy.addAll(r.users);
        // E.g. users [u1] with everybody false gives trusted true for caller u1 and false for
        // caller u2.
        ret.trusted = r.everybody || r.users.contains(authCtx.getAssociatedDSSUserOrIdentifier());
        return ret;
    }
}
