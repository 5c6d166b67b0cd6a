/*
 * Holds a dataset's stored settings as public fields, keeping params and schema as raw JSON
 * objects and giving typed views on demand. getSchema parses a new Schema from the schema JSON on
 * each call, and setSchema writes one back. Edits to a returned Schema therefore take effect only
 * once it is passed to setSchema. getParams picks a typed class by dataset kind, and several
 * helpers create or default parts that may be null.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * A dataset's settings, stored as {@code config/projects/<KEY>/datasets/<name>.json}.
 */
public class SerializedDataset extends TaggableObject {
    public String projectKey;
    public String name;
    public String type;
    public boolean managed;
    /** Where the data is: the connection and, for files, the path in it. */
    public JsonObject params = new JsonObject();
    public JsonObject schema = new JsonObject();
    /** Files datasets: the format of their files (csv, parquet...). */
    public String formatType;
    public DataQualityRuleSet dataQualityRules;

    /** The data-quality rules of the dataset; {@code monitor} puts the dataset in the project's monitoring. */
    public static class DataQualityRuleSet extends com.daltetra.dip.dataquality.DataQualityRuleSet {
    }

    @Override
    public String getId() {
        // The name alone is the id; the project comes from getProjectKey.
        return name;
    }

    public DataQualityRuleSet getDataQualityRuleSet() {
        // Created on the first call, so the returned rule set is never null and later calls return
        // the same object.
        if (dataQualityRules == null) dataQualityRules = new DataQualityRuleSet();
        return dataQualityRules;
    }

    public JsonObject checklists = new JsonObject();
    public JsonObject customMeta = new JsonObject();
    /** The dataset is a feature group of the feature store. */
    public boolean featureGroup;
    public PartitioningScheme partitioning = new PartitioningScheme();

    /** The columns of the dataset, read from its stored {@code schema}. */
    public Schema getSchema() {
        if (schema == null) return null;
        Schema s = JSON.parse(schema, Schema.class);
        // Schema JSON without columns reads as an empty list. Example: {} gives a Schema with zero
        // columns, while a null schema field gives null.
        if (s.columns == null) s.columns = new ArrayList<>();
        return s;
    }

    public void setSchema(Schema s) {
        // A null Schema stores null, which getSchema then returns as null.
        schema = s == null ? null : JSON.toJsonObject(s);
    }

    /** Fills every optional part with its default, so that the whole shape of a dataset shows. */
    public void setAllFieldsToNonRawMode() {
        if (schema == null) setSchema(new Schema());
        if (params == null) params = new JsonObject();
        if (partitioning == null) partitioning = new PartitioningScheme();
        if (checklists == null) checklists = new JsonObject();
        if (customMeta == null) customMeta = new JsonObject();
        // Called for its side effect: it creates the rule set when missing.
        getDataQualityRuleSet();
    }

    /** The metrics computed on the dataset: its probes. */
    public ProbesSet metrics;

    public ProbesSet getMetrics() {
        return metrics;
    }

    public boolean isPartitioned() {
        // A null partitioning counts as not partitioned.
        return partitioning != null && partitioning.isPartitioned();
    }

    /** Its name: the project key is shown apart ({@link #getFullName()} joins them). */
    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.DATASET;
    }

    public <T> T getParamsAs(Class<T> clazz) {
        // A null params parses as an empty object, which gives the class's defaults. Each call
        // parses the JSON again.
        return JSON.parse(params == null ? new JsonObject() : params, clazz);
    }

    /** The settings every kind of dataset has: its connection. */
    public interface Params extends DatasetHandler.DatasetParams {
        String getConnection();
    }

    public void setParams(Params p) {
        // Replaces params as a whole with the given object's JSON.
        params = JSON.toJsonObject(p);
    }

    /** The project key and name, joined by a dot. */
    public String getFullName() {
        return projectKey + "." + name;
    }

    /** The params as the class of the dataset's kind: {@code AbstractSQLConfig} for SQL tables. */
    public Params getParams() {
        // SQL tables get a parsed config that is detached from params. Other kinds get a view over
        // the params object held at call time, so its getConnection reads that JSON as it is when
        // called.
        return DatasetInspector.isSQLTable(this)
                ? getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class) : new Dataset.Params(params);
    }

    /** The login of the user in charge of the dataset's data; null: none chosen (its default then applies). */
    public String dataSteward;

    public String getDataSteward() {
        return dataSteward;
    }
}
