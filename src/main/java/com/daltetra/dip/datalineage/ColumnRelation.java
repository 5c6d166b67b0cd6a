/*
 * Links a target dataset column to the source column it was made from, each named by project,
 * dataset and column.
 */
package com.daltetra.dip.datalineage;

/**
 * A column of a dataset made from a column of another dataset by a recipe.
 */
public record ColumnRelation(DatasetColumn source, DatasetColumn target) {
    public record DatasetColumn(String projectKey, String datasetName, String columnName) {
    }
}
