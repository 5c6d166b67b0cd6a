/*
 * Encrypts and decrypts string secrets with AES-GCM under one lazily loaded instance key. Both
 * directions get the key through the synchronized key(), which creates the key file on first use
 * and caches the key. encrypt puts a fresh random nonce in front of each ciphertext and decrypt
 * splits it back off; the prefix tells encrypted values from clear ones.
 */
package com.daltetra.dip.security;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;

/**
 * Encrypts the secrets kept in the config store (passwords of connections, ...) with a key of this
 * instance, made on first use in {@code secrets/passwords.key} of the data directory (outside the
 * config repository). An encrypted value reads {@code e:AES:<base64 of nonce and ciphertext>}.
 */
@Service
public class PasswordEncryptionService {
    private static final String PREFIX = "e:AES:";
    private final SecureRandom random = new SecureRandom();
    /**
     * Cached after the first key() call and guarded by that method's lock.
     */
    private SecretKey key;

    private synchronized SecretKey key() throws IOException, GeneralSecurityException {
        if (key != null) return key;
        File f = ApplicationConfigurator.getFile("secrets", "passwords.key");
        if (!f.exists()) {
            f.getParentFile().mkdirs();
            KeyGenerator kg = KeyGenerator.getInstance("AES");
            kg.init(256);
            // The raw 32 bytes of the generated 256-bit key are written as they are, and read back
            // below as the key material.
            Files.write(f.toPath(), kg.generateKey().getEncoded());
            Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rw-------"));
        }
        key = new SecretKeySpec(Files.readAllBytes(f.toPath()), "AES");
        return key;
    }

    public boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    /** The encrypted form of a clear value; an already encrypted value or null is given back as is. */
    public String encrypt(String value) {
        if (value == null || isEncrypted(value)) return value;
        try {
            // A new 12-byte nonce is drawn on every call, so encrypting the same value twice gives
            // different outputs.
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, nonce));
            // The result carries the 16-byte authentication tag after the ciphertext: a 3-byte
            // value gives 19 bytes, 31 with the nonce, and 44 base64 characters.
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[nonce.length + ct.length];
            System.arraycopy(nonce, 0, all, 0, nonce.length);
            System.arraycopy(ct, 0, all, nonce.length, ct.length);
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt a secret", e);
        }
    }

    /** The clear value of an encrypted one; a value that is not encrypted is given back as is. */
    public String decryptIfEncrypted(String value) {
        if (!isEncrypted(value)) return value;
        try {
            byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are the nonce and the rest is ciphertext plus tag; a wrong key or
            // altered text fails the tag check and is reported as IllegalStateException.
            c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, all, 0, 12));
            return new String(c.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Cannot decrypt a secret (was it encrypted by another instance?)", e);
        }
    }
}
