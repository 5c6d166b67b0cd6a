/*
 * Turns a comma-separated spec into Partition objects, checking each id against the number of
 * dimensions in the scheme. The first bad id stops the whole spec with the exception that
 * ErrorContext builds, and an unpartitioned scheme is refused before the spec is read.
 */
package com.daltetra.dip.partitioning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * Reads partition specs: ids separated by commas, each with one value per dimension of the
 * partitioning, separated by {@code |}.
 */
public class PartitionFactory {
    public static List<Partition> fromPartitionSpec(PartitioningScheme scheme, String spec) {
        if (!scheme.isPartitioned()) throw ErrorContext.iae("The dataset is not partitioned, no partition can be given");
        List<Partition> ret = new ArrayList<>();
        // StringUtils.split drops empty tokens, so "a,,b" gives two ids and an empty spec gives an
        // empty list.
        for (String id : StringUtils.split(spec, ',')) {
            // The -1 limit keeps trailing empty values, so "a|" yields two values, one of them
            // empty, and is rejected instead of passing as a single value.
            String[] values = id.trim().split("\\|", -1);
            // For two dimensions "FR|Paris" passes, while "FR", "FR|" and "FR|a/b" fail; no value
            // may hold '/' or be exactly "..", so a value can never act as a path separator or a
            // parent-folder reference.
            if (values.length != scheme.dimensions.size() || Arrays.stream(values).anyMatch(v -> v.isEmpty() || v.contains("/") || v.equals(".."))) {
                throw ErrorContext.iaef("Invalid partition '%s': %d non-empty values separated by | expected", id, scheme.dimensions.size());
            }
            ret.add(new Partition(Arrays.asList(values)));
        }
        return ret;
    }
}
