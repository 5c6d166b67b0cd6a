/*
 * Holds the badges of one API service in a list that starts empty. list returns that same list,
 * not a copy, so changes made through it show in the holder.
 */
package com.daltetra.dip.badges;

import java.util.ArrayList;
import java.util.List;

/**
 * The kinds of endpoints an API service has, shown as badges and indexed by the catalog.
 */
public class ApiServiceTypeBadges {
    public enum Badge {
        PREDICTION, CAUSAL_PREDICTION, FORECAST, CLUSTERING, CUSTOM_PREDICTION, DATASET_LOOKUP, PYTHON_FUNCTION, R_FUNCTION, SQL_QUERY
    }

    public List<Badge> badges = new ArrayList<>();

    public List<Badge> list() {
        return badges;
    }
}
