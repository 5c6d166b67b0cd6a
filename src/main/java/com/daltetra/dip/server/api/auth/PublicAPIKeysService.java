/*
 * Keeps every API key in one JSON file, read and rewritten whole within the thread's transaction.
 * Each change reads the file, edits the copy in memory and writes it back, so the caller must hold
 * a write transaction and commit it. Global keys are found by id or secret, personal keys by id.
 * Creation fills in the id, secret and creator and refuses a secret that any key already uses. A
 * separate in-memory map holds legacy global keys that never reach the file.
 */
package com.daltetra.dip.server.api.auth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.AbstractGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.LegacyGlobalScopePublicAPIKey;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.ApiKeyUtils;
import com.daltetra.dip.util.SecretKeyGenerator;

/**
 * The API keys of the instance, global and personal, stored in {@code config/public-apikeys.json};
 * read and written in the thread's transaction.
 */
@Service
public class PublicAPIKeysService {
    /**
     * Path relative to the transaction's root.
     */
    static final String FILE = "public-apikeys.json";

    /** Global keys held in memory only, by id; none until an area registers some. */
    private final Map<String, LegacyGlobalScopePublicAPIKey> inMemoryKeys = new ConcurrentHashMap<>();

    /**
     * Shape of the stored file.
     */
    static class KeysFile {
        List<AbstractGlobalScopePublicAPIKey> globalKeys = new ArrayList<>();
        List<PersonalPublicAPIKey> personalKeys = new ArrayList<>();
    }

    private KeysFile read() {
        KeysFile f = TransactionContext.retrieve().readObjectUnsafe(FILE, KeysFile.class);
        // A null result becomes two empty lists, so callers never see null.
        return f == null ? new KeysFile() : f;
    }

    private void write(KeysFile f) {
        // Goes through the thread's write transaction, which the caller still has to commit.
        TransactionContext.retrieveWrite().writeObject(FILE, f);
    }

    /** Gives the key a new id, and a new secret unless it has one, and stores it. */
    private void fill(PublicAPIKey key, String secret, String createdBy) {
        // A new id is drawn even when the caller supplies a secret, so ids never come from
        // callers.
        key.id = SecretKeyGenerator.generate(16);
        // A blank supplied secret counts as none and gets a generated one with the dkuaps- prefix.
        key.key = StringUtils.isBlank(secret) ? "dkuaps-" + SecretKeyGenerator.generate(32) : secret;
        key.createdOn = System.currentTimeMillis();
        key.createdBy = createdBy;
        // Runs before the key is added to the file, so a clash throws before anything is written.
        // It compares exactly, across global and personal keys, while the lookups by secret below
        // use compareKeySecret.
        if (getKey(key.key) != null) throw new IllegalArgumentException("This key secret is already in use");
    }

    /** The key, global or personal, whose secret this is; null if none. */
    public PublicAPIKey getKey(String secret) {
        KeysFile f = read();
        // Plain equals; global keys are searched before personal ones.
        for (PublicAPIKey k : f.globalKeys) if (k.key.equals(secret)) return k;
        for (PublicAPIKey k : f.personalKeys) if (k.key.equals(secret)) return k;
        return null;
    }

    /** The global key of that id; null if none. */
    public AbstractGlobalScopePublicAPIKey getGlobalKeyById(String id) {
        return read().globalKeys.stream().filter(k -> k.id.equals(id)).findFirst().orElse(null);
    }

    public List<AbstractGlobalScopePublicAPIKey> listGlobalAPIKeys() {
        return read().globalKeys;
    }

    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyById(String id) {
        AbstractGlobalScopePublicAPIKey key = getGlobalKeyById(id);
        if (key == null) throw new NotFoundException("Key not found");
        return key;
    }

    /** The global key of that id, its secret in {@code key}; the store keeps secrets as they are. */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyByIdWithSecret(String id) {
        // Same result as getGlobalAPIKeyById, since key already holds the stored secret.
        return getGlobalAPIKeyById(id);
    }

    /** The global key whose secret this is. */
    public AbstractGlobalScopePublicAPIKey getGlobalAPIKeyFromKey(String secret) {
        // Throws NotFoundException through findGlobal rather than returning null as getKey does.
        return findGlobal(read(), k -> ApiKeyUtils.compareKeySecret(secret, k.key));
    }

    /** Sets the label, description and rights of the key of that secret from the given one. */
    public void updateGlobalAPIKeyByKey(String secret, AbstractGlobalScopePublicAPIKey newKey) {
        KeysFile f = read();
        // Only label, description and rights are copied; the stored key keeps its id, secret and
        // creation data. The found key is changed in place inside f, which is then written whole.
        copyEditable(newKey, findGlobal(f, k -> ApiKeyUtils.compareKeySecret(secret, k.key)));
        write(f);
    }

    /** Sets the label, description and rights of the key of the given one's id from it. */
    public void updateGlobalAPIKeyById(AbstractGlobalScopePublicAPIKey newKey) {
        KeysFile f = read();
        copyEditable(newKey, findGlobal(f, k -> k.id.equals(newKey.id)));
        write(f);
    }

    public void deleteGlobalAPIKeyByKey(String secret) {
        KeysFile f = read();
        // findGlobal throws before remove when no key matches, so a missing key leaves the file
        // unwritten.
        f.globalKeys.remove(findGlobal(f, k -> ApiKeyUtils.compareKeySecret(secret, k.key)));
        write(f);
    }

    public void deleteGlobalAPIKeyById(String id) {
        KeysFile f = read();
        f.globalKeys.remove(findGlobal(f, k -> k.id.equals(id)));
        write(f);
    }

    private static AbstractGlobalScopePublicAPIKey findGlobal(KeysFile f, Predicate<AbstractGlobalScopePublicAPIKey> which) {
        // The first match wins; no match becomes NotFoundException.
        return f.globalKeys.stream().filter(which).findFirst().orElseThrow(() -> new NotFoundException("Key not found"));
    }

    private static void copyEditable(AbstractGlobalScopePublicAPIKey from, AbstractGlobalScopePublicAPIKey to) {
        to.label = from.label;
        to.description = from.description;
        // The permissions object is shared with the given key, not copied field by field.
        to.globalPermissions = from.globalPermissions;
    }

    public AbstractGlobalScopePublicAPIKey createGlobalAPIKey(AbstractGlobalScopePublicAPIKey key) {
        // The creator is the user of the write transaction; with none, createdBy stays null.
        AuthCtx creator = TransactionContext.retrieveWrite().getUser();
        // Passing the key's own secret keeps one the caller set. fill's duplicate check reads the
        // file before it is read again below.
        fill(key, key.key, creator == null ? null : creator.getIdentifier());
        KeysFile f = read();
        f.globalKeys.add(key);
        write(f);
        return key;
    }

    public PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx authCtx, String user, String label, String description) throws DKUSecurityException {
        // Passes no secret, so one is generated.
        return createPersonalAPIKeyInternal(authCtx, user, label, description, null);
    }

    /** Creates a key for the user; the secret is generated unless one is given. */
    public PersonalPublicAPIKey createPersonalAPIKeyInternal(AuthCtx authCtx, String user, String label, String description, String secret) throws DKUSecurityException {
        if (user == null) {
            // A null user is refused as a security error before any field or file is touched.
            throw new DKUSecurityException("This authentication context is not associated to a user, cannot create a personal API key");
        }
        PersonalPublicAPIKey key = new PersonalPublicAPIKey();
        key.user = user;
        key.label = label;
        key.description = description;
        // createdBy is the acting context's identifier, which may differ from the key's user.
        fill(key, secret, authCtx.getIdentifier());
        KeysFile f = read();
        f.personalKeys.add(key);
        write(f);
        return key;
    }

    public List<PersonalPublicAPIKey> getPersonalKeys() {
        // The keys of all users, unfiltered.
        return read().personalKeys;
    }

    public Optional<PersonalPublicAPIKey> getPersonalKeyById(String id) {
        return read().personalKeys.stream().filter(k -> k.id.equals(id)).findFirst();
    }

    public void updatePersonalAPIKey(String id, String label, String description) {
        KeysFile f = read();
        // An unknown id throws NotFoundException and nothing is written.
        PersonalPublicAPIKey key = f.personalKeys.stream().filter(k -> k.id.equals(id)).findFirst()
                .orElseThrow(() -> new NotFoundException("Key not found"));
        key.label = label;
        key.description = description;
        write(f);
    }

    public PersonalPublicAPIKey deletePersonalAPIKeyById(String id) {
        KeysFile f = read();
        PersonalPublicAPIKey key = f.personalKeys.stream().filter(k -> k.id.equals(id)).findFirst()
                .orElseThrow(() -> new NotFoundException("Key not found"));
        f.personalKeys.remove(key);
        write(f);
        return key;
    }

    public List<LegacyGlobalScopePublicAPIKey> listInMemoryAPIKeys() {
        // A copy of the values, so later changes to the map leave the returned list as it is.
        return new ArrayList<>(inMemoryKeys.values());
    }

    public void invalidateInMemoryAPIKeys() {
        inMemoryKeys.clear();
    }

    /** Dates the in-memory key's creation a day back; 404 for a key not held. */
    public void putInMemoryAPIKeyInThePast(String keyId) {
        LegacyGlobalScopePublicAPIKey key = inMemoryKeys.get(keyId);
        if (key == null) throw new NotFoundException("No in-memory key " + keyId);
        // Subtracts 86,400,000 ms in place, e.g. a key created at time t moves to t minus one day;
        // each call moves it back one more day.
        key.createdOn -= TimeUnit.DAYS.toMillis(1);
    }
}
