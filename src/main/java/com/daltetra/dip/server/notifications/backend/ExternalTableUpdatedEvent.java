/*
 * Describes an edit to an external table's documentation under the name external-table-updated.
 * The connection and the table key locate the table; the other fields hold the changed column, the
 * new description and the new remarks.
 */
package com.daltetra.dip.server.notifications.backend;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;

/**
 * The description, remarks or a column comment of an external table changed: its document in the
 * external catalog is indexed again.
 */
public class ExternalTableUpdatedEvent extends BackendEvent {
    /**
     * All five fields are final and set only by the constructor, so listeners cannot repoint them,
     * though the objects they reference stay mutable.
     */
    public final DSSConnection connection;
    public final DatabaseObjectKey tableKey;
    public final SchemaColumn updatedColumn;
    public final String tableDescription;
    public final String tableRemarks;

    public ExternalTableUpdatedEvent(DSSConnection connection, DatabaseObjectKey tableKey, SchemaColumn updatedColumn,
            String tableDescription, String tableRemarks) {
        super("external-table-updated");
        this.connection = connection;
        this.tableKey = tableKey;
        this.updatedColumn = updatedColumn;
        this.tableDescription = tableDescription;
        this.tableRemarks = tableRemarks;
    }
}
