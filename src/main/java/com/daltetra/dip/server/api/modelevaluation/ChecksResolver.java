/*
 * Turns a JSON request body into a ChecksSet. A JSON array is read as a list of check labels and
 * resolved against the checks configured on a ModelEvaluationStore; any other JSON is parsed
 * directly as a ChecksSet. An empty label list yields the store's configured set. Any requested
 * label with no matching check fails the whole resolution.
 */
package com.daltetra.dip.server.api.modelevaluation;

import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class ChecksResolver {

    static DKULogger logger = DKULogger.getLogger("dip.api.modelevaluation");

    @Nonnull
    public static ChecksSet resolve(String jsonBody, ModelEvaluationStore mes) {
        // The body is parsed twice: first generically, only to see whether it is an array, then
        // into the concrete target type.
        JsonElement root = JSON.parse(jsonBody, JsonElement.class);
        if (root.isJsonArray()) {
            List<String> requestedCheckLabels = JSON.parse(jsonBody, new TypeToken<List<String>>() {});
            return buildChecksSetFromLabels(requestedCheckLabels, mes);
        } else {
            return JSON.parse(jsonBody, ChecksSet.class);
        }
    }

    @Nonnull
    private static ChecksSet buildChecksSetFromLabels(List<String> requestedCheckLabels, ModelEvaluationStore mes) {
        // Precondition: the store must have a checks configuration; the assert enforces this only
        // when the JVM runs with assertions enabled.
        assert mes.metricsChecks != null : "No checks configuration found in the Model Evaluation Store.";
        // If no labels provided, use the default checks configuration
        if (requestedCheckLabels.isEmpty()) {
            logger.info("No specific check labels requested. Using default checks configuration.");
            // The store's own ChecksSet instance is returned here, so callers share that object
            // with the store.
            return mes.metricsChecks;
        }
        // Build the filtered ChecksSet
        final ChecksSet checksSet = new ChecksSet();
        final Set<String> foundLabels = new HashSet<>();
        // Duplicate requested labels collapse here, so a label asked for twice is reported missing
        // at most once.
        final Set<String> requestedSet = new HashSet<>(requestedCheckLabels);
        if (!mes.metricsChecks.checks.isEmpty()) {
            for (Check check : mes.metricsChecks.checks) {
                String label = check.getMeta().getLabel();
                // Every configured check whose label is requested is kept, so two checks sharing a
                // label are both added. Example: requested ["a","b"] against checks labelled "a"
                // and "c" keeps the "a" check, leaves foundLabels as {a} and reports "b" missing.
                if (requestedCheckLabels.contains(label)) {
                    checksSet.checks.add(check);
                    foundLabels.add(label);
                }
            }
        }
        // Find missing labels
        final List<String> missingLabels = new ArrayList<>();
        for (String req : requestedSet) {
            if (!foundLabels.contains(req)) {
                missingLabels.add(req);
            }
        }
        // Check for unresolved labels
        if (!missingLabels.isEmpty()) {
            // Missing labels are listed in HashSet iteration order, which need not match request
            // order.
            throw new IllegalArgumentException("The following check labels were not found: " + StringUtils.join(missingLabels, ", "));
        }
        return checksSet;
    }
}
