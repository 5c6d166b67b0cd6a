package com.daltetra.dip.server.datasets;

import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

/**
 * Copies a dataset's description into the comment of its SQL table; other datasets have no such comment.
 * Runs outside any transaction; a failure is logged, the description stays saved.
 */
@Service
public class SQLCommentService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.sqlcomment");

    public void addCommentToTable(SerializedDataset sd, String description, AuthCtx authCtx) {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, Dataset.fromSerialized(sd))) {
            if (dh instanceof AbstractSQLDatasetHandler sql) sql.setTableComment(description);
        } catch (Exception e) {
            logger.warn("Could not comment the table of dataset " + sd.projectKey + "." + sd.name, e);
        }
    }
}
