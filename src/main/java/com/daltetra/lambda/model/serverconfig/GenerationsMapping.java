/*
 * Routes a deployment's queries across generations. A mapping is built field by field, or with
 * single() for the one-generation case. validate() checks its shape.
 */
package com.daltetra.lambda.model.serverconfig;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Which generations (versions) of a service answer the queries of a deployment: one (SINGLE_GENERATION),
 * or several, each with its share of the queries (RANDOM, HASH_BASED).
 */
public class GenerationsMapping {
    public enum Mode { SINGLE_GENERATION, RANDOM, HASH_BASED }

    public Mode mode = Mode.SINGLE_GENERATION;
    public List<MappingEntry> entries = new ArrayList<>();
    /** The routing key of the audit events the API nodes send for the deployment. */
    public String auditRoutingKey;

    public static class MappingEntry {
        public String generation;
        /**
         * The default of 1 suits a single generation. With several entries, each share must be set
         * so that they sum to 1.
         */
        public double proba = 1;
    }

    /**
     * Gives a SINGLE_GENERATION mapping with one entry at share 1, which passes validate() when
     * generation is not blank.
     */
    public static GenerationsMapping single(String generation) {
        GenerationsMapping m = new GenerationsMapping();
        MappingEntry e = new MappingEntry();
        e.generation = generation;
        m.entries.add(e);
        return m;
    }

    public List<MappingEntry> getEntries() {
        return entries;
    }

    /** Fails unless the mapping names its generations, one for SINGLE_GENERATION, with shares summing to 1 otherwise. */
    public void validate() {
        // A null or empty entry list fails before any other check.
        if (entries == null || entries.isEmpty()) throw ErrorContext.iae("The deployment does not contain any version.");
        for (MappingEntry e : entries) {
            if (e.generation == null || e.generation.isBlank()) throw ErrorContext.iae("A version of the deployment has no id");
        }
        // Example: SINGLE_GENERATION with two entries fails even when their shares sum to 1,
        // because shares are not checked in this mode.
        if (mode == Mode.SINGLE_GENERATION && entries.size() != 1) throw ErrorContext.iae("A single-version deployment has exactly one version");
        // The tolerance of 1e-6 absorbs floating-point error. Shares 0.7, 0.2 and 0.1 sum to
        // 0.9999999999999999 and pass, while 0.5 and 0.4 fail.
        if (mode != Mode.SINGLE_GENERATION && Math.abs(entries.stream().mapToDouble(e -> e.proba).sum() - 1) > 1e-6) {
            throw ErrorContext.iae("The shares of the versions of the deployment do not sum to 1");
        }
    }
}
