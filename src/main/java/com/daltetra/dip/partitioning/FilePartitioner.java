/*
 * Builds the relative folder path of a partition from the scheme's dimension names and the
 * partition's values, with each value made safe as one path segment by PartitioningUtils.encode.
 */
package com.daltetra.dip.partitioning;

/**
 * Where the files of a partition go in the folder of a files-based dataset.
 */
public class FilePartitioner {
    /**
     * The folder of the partition's files, relative to the dataset's folder: one level per dimension
     * ({@code <dimension>=<value>}), or the dataset's folder itself ("") when it is not partitioned.
     */
    public static String computePartitionRelPathAsFolder(Partition partition, PartitioningScheme scheme) {
        // A null scheme, a scheme with no dimensions, or a partition with no values all give the
        // dataset's folder itself.
        if (scheme == null || !scheme.isPartitioned() || partition.values().isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Dimension i is paired with value i, and the loop stops at the shorter of the two lists:
        // dimensions country and city with the values FR and "St Malo" give
        // "country=FR/city=St%20Malo".
        for (int i = 0; i < scheme.dimensions.size() && i < partition.values().size(); i++) {
            if (sb.length() > 0) sb.append('/');
            sb.append(scheme.dimensions.get(i).name).append('=').append(PartitioningUtils.encode(partition.values().get(i)));
        }
        return sb.toString();
    }
}
