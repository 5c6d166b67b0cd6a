/*
 * Loads the dataset inside a write transaction opened as the caller and sets both descriptions and
 * the listed column comments on it. It saves the result through DatasetSaveService and commits.
 * Only after the transaction has closed does it compare the new description with the one read
 * before the edit, and it calls SQLCommentService only when they differ.
 */
package com.daltetra.dip.server.datasets;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;

/**
 * Writes the descriptions of a dataset and of its columns, in its own write transaction as the
 * caller; no permission check. A changed description also goes into the SQL table's comment.
 */
@Service
public class DatasetDescriptionsService {
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private DatasetSaveService saveService;
    @Autowired private SQLCommentService sqlCommentService;

    /** Columns the map does not name keep their comment. */
    public void setDatasetDescriptionsAndColumnDescriptions(AuthCtx authCtx, String projectKey, String datasetName, String shortDesc,
                                                            String description, Map<String, String> columnDescriptions) {
        Dataset dataset;
        String oldDescription;
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            dataset = datasetAccessService.getMandatoryUnsafe(projectKey, datasetName);
            // Captured before the overwrite below, because the comparison after the transaction
            // needs the value the dataset had on entry.
            oldDescription = dataset.description;
            dataset.shortDesc = shortDesc;
            dataset.description = description;
            Schema schema = dataset.getSchema();
            for (SchemaColumn col : schema.getColumns()) {
                // containsKey rather than a null check, so a key mapped to null sets the comment
                // to null, while an absent key leaves it as it was; keys naming no column of the
                // schema are ignored.
                if (columnDescriptions.containsKey(col.name)) col.comment = columnDescriptions.get(col.name);
            }
            // Puts the edited schema back on the dataset before it is serialized for the save
            // below.
            dataset.setSchema(schema);
            // The save checks that the dataset exists, forces its project key and name to these
            // arguments, and drops the project's cached flow graph.
            saveService.save(projectKey, datasetName, dataset.serialize(), authCtx);
            t.commit("Set descriptions of dataset " + dataset.getFullName());
        }
        // Objects.equals treats two nulls as equal. With old "a" and new "a" no SQL is run; with
        // old null and new "b" it is.
        if (!Objects.equals(description, oldDescription)) {
            // Runs after the commit, so a failure here, which addCommentToTable only logs, leaves
            // the new descriptions saved.
            sqlCommentService.addCommentToTable(dataset.serialize(), description, authCtx);
        }
    }
}
