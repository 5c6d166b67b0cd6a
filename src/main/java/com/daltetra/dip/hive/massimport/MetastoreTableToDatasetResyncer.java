/*
 * Works in two steps. prepareResyncTable_NT reads the dataset's table through a short-lived
 * synchronizer and turns it into an import candidate. saveResyncTable then writes that candidate
 * into the dataset and saves it, so prepare must run first and its result be passed to save.
 */
package com.daltetra.dip.hive.massimport;

import java.util.ArrayList;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.hive.HiveMetastoreSynchronizer;
import com.daltetra.dip.hive.HiveMetastoreSynchronizerFactory;
import com.daltetra.dip.partitioning.Dimension;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Updates a dataset's definition from its Hive table: the table's columns become its schema, the
 * partition keys its partitioning dimensions.
 */
public class MetastoreTableToDatasetResyncer {
    /** Reads the dataset's table from the metastore, outside any transaction. */
    public HiveImportabilityChecker.HiveTableImportCandidate prepareResyncTable_NT(AuthCtx authCtx, Dataset dataset) throws Exception {
        HiveImportabilityChecker.HiveTableImportCandidate ret = new HiveImportabilityChecker.HiveTableImportCandidate();
        ret.databaseName = HiveMetastoreSynchronizer.databaseOf(dataset);
        ret.table = HiveMetastoreSynchronizer.tableOf(dataset);
        JsonObject t;
        // Try-with-resources closes the synchronizer right after the read; getTable opens no
        // dataset handler.
        try (HiveMetastoreSynchronizer hms = HiveMetastoreSynchronizerFactory.getSynchronizer(authCtx)) {
            t = hms.getTable(ret.databaseName, ret.table);
        }
        if (t == null) throw new NotFoundException("Hive table " + ret.databaseName + "." + ret.table + " does not exist");
        ret.schema.columns = new ArrayList<>();
        // Only the table's columns become the schema. Partition keys, which the synchronizer keeps
        // out of columns, are kept apart as names.
        for (JsonElement e : t.getAsJsonArray("columns")) {
            JsonObject c = e.getAsJsonObject();
            ret.schema.columns.add(new SchemaColumn(c.get("name").getAsString(), fromHiveType(c.get("type").getAsString())));
        }
        for (JsonElement e : t.getAsJsonArray("partitionKeys")) ret.partitionKeys.add(e.getAsJsonObject().get("name").getAsString());
        return ret;
    }

    static SchemaColumn.Type fromHiveType(String hiveType) {
        // Anything from "(" on is dropped and case is ignored. "DECIMAL(10,2)" gives decimal and
        // so DOUBLE, while "varchar(20)" gives varchar and so STRING, as does a complex type such
        // as array<int>.
        return switch (hiveType.split("\\(")[0].toLowerCase()) {
            case "tinyint", "smallint", "int" -> SchemaColumn.Type.INT;
            case "bigint" -> SchemaColumn.Type.BIGINT;
            case "float", "double", "decimal" -> SchemaColumn.Type.DOUBLE;
            case "boolean" -> SchemaColumn.Type.BOOLEAN;
            case "date", "timestamp" -> SchemaColumn.Type.DATE;
            default -> SchemaColumn.Type.STRING;
        };
    }

    /** Saves the table's definition into the dataset, in the thread's write transaction. */
    public void saveResyncTable(AuthCtx user, Dataset dataset, HiveImportabilityChecker.HiveTableImportCandidate candidate) {
        dataset.setSchema(candidate.schema);
        // The old partitioning is replaced outright, and each new dimension carries only its name.
        dataset.partitioning = new PartitioningScheme();
        for (String k : candidate.partitionKeys) {
            Dimension d = new Dimension();
            d.name = k;
            dataset.partitioning.dimensions.add(d);
        }
        SpringUtils.getBean(DatasetSaveService.class).save(dataset.projectKey, dataset.name, dataset, user);
    }
}
