/*
 * Holds a dataset's data-quality rules and its enabled and monitor flags, and fills in missing
 * rule ids.
 */
package com.daltetra.dip.dataquality;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * The data-quality rules of a dataset ({@code checks}); {@code monitor} puts the dataset in the project's monitoring.
 */
public class DataQualityRuleSet {
    public boolean enabled = true;
    public boolean monitor;
    public List<DataQualityRule> checks = new ArrayList<>();

    public List<DataQualityRule> getRules() {
        // Replaces a null list with an empty one, so callers can always iterate and add.
        if (checks == null) checks = new ArrayList<>();
        return checks;
    }

    public DataQualityRuleSet withRules(List<DataQualityRule> rules) {
        this.checks = rules;
        return this;
    }

    /**
     * Gives an id to the rules that have none: the id of the check they were made from (their type and
     * parameters), so that a rule set sent again keeps its ids. With {@code dedupe}, a second rule with the
     * same id gets a numbered one.
     */
    public void ensureRulesIdsUsingCheckLegacyIds(boolean dedupe) {
        java.util.Set<String> seen = new java.util.HashSet<>();
        for (DataQualityRule r : getRules()) {
            // A blank id is replaced by legacyCheckId, so identical rules get identical ids unless
            // deduped.
            if (StringUtils.isBlank(r.id)) r.id = r.legacyCheckId();
            if (dedupe) {
                String base = r.id;
                // E.g. three rules all with id min_ab give min_ab, min_ab_2, min_ab_3. If min_ab_2
                // was already used by an earlier rule, the next free number is taken. Without
                // dedupe, duplicates stay.
                for (int i = 2; !seen.add(r.id); i++) r.id = base + "_" + i;
            }
        }
    }
}
