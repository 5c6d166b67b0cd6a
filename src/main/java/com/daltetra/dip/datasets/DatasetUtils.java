/*
 * Validates a dataset name, throwing the argument error that ErrorContext builds.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Rules on datasets.
 */
public class DatasetUtils {
    /** A dataset name: letters, digits and underscores, 1 to 200 of them. */
    public static void checkName(String name) {
        ErrorContext.checkNotEmpty(name, "dataset name");
        // matches needs the whole name to fit, so "my-data" fails on its dash and a 201-character
        // name fails on length.
        if (!name.matches("[A-Za-z0-9_]{1,200}")) {
            throw ErrorContext.iaef("Invalid dataset name '%s': only letters, digits and underscores are allowed", name);
        }
    }
}
