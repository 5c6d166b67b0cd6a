/*
 * Holds a service's query keys and converts each key in place through PasswordEncryptionService.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.security.PasswordEncryptionService;

import java.util.ArrayList;
import java.util.List;

/**
 * The query keys of a service; stored encrypted, given in clear to the API node and to users who may
 * edit the service.
 */
public class LambdaAuthRealm {
    public List<QueryAPIKey> queryKeys = new ArrayList<>();

    public void encryptKeysIfNotEncrypted(PasswordEncryptionService pes) {
        // Every key string is replaced by what encrypt returns for it.
        for (QueryAPIKey k : queryKeys) k.key = pes.encrypt(k.key);
    }

    public void decryptKeysIfEncrypted(PasswordEncryptionService pes) {
        // Every key string is replaced by what decryptIfEncrypted returns for it. An empty list
        // leaves nothing to change.
        for (QueryAPIKey k : queryKeys) k.key = pes.decryptIfEncrypted(k.key);
    }
}
