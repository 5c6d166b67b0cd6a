/*
 * Decides by relative path which config files belong to the set whose content the store keeps once
 * read: the four common files, and each project's apikeys.json.
 */
package com.daltetra.dip.server.services;

import java.util.List;

/**
 * The files of the config store the backend reads on most calls (settings, users, keys,
 * connections), with the API keys of each project ({@code projects/<KEY>/apikeys.json}): the store
 * keeps their content once read, so that a change made to them outside this program is seen once
 * their cache is invalidated ({@link TransactionService#invalidateCache}).
 */
public class BackendTransactionService {
    public static final List<String> DKU_CONFIG_COMMON_FILES = List.of("general-settings.json", "users.json", "public-apikeys.json", "connections.json");

    static boolean isCachedFile(String path) {
        // The project key must be a single path segment: "projects/P1/apikeys.json" matches, while
        // "projects/P1/sub/apikeys.json" does not.
        return DKU_CONFIG_COMMON_FILES.contains(path) || path.matches("projects/[^/]+/apikeys\\.json");
    }
}
