/*
 * Keeps an in-memory concurrent set of string keys for flow objects, added when they are created
 * and removed once they are built or deleted; the set starts empty at each restart.
 */
package com.daltetra.dip.server.services;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;

import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;

/**
 * The computables of the flow created since the server started and not built since, kept in memory.
 */
@Service
public class NeverBuiltComputablesCacheService {
    private final Set<String> neverBuilt = ConcurrentHashMap.newKeySet();

    private static String key(TaggableObjectRef ref) {
        // Type, project and id together make the key, so objects of different types that share an
        // id stay distinct.
        return ref.type + ":" + ref.projectKey + "." + ref.id;
    }

    public void add(TaggableObjectRef ref) {
        neverBuilt.add(key(ref));
    }

    /** Forgets the computable: it was built or deleted. */
    public void remove(TaggableObjectRef ref) {
        neverBuilt.remove(key(ref));
    }
}
