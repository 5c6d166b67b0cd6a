/*
 * Plain record of one scanned table, with no behaviour. Every list starts empty rather than null,
 * so a table with no columns, keys or indexes still reads as empty lists. isPartitioned is held
 * separately from partitionColumns and is not derived from them.
 */
package com.daltetra.dip.coremodel;

import java.util.ArrayList;
import java.util.List;

import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Column;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.ForeignKey;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Index;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;

/**
 * A table of a connection, as a scan of the connection found it; kept in the connection's dump.
 */
public class ExternalTable {
    public DatabaseObjectKey key;
    /** TABLE, VIEW, ... as the database tells. */
    public String type;
    public String connectionType;
    /** The database's own comment on the table. */
    public String remarks;
    /** The description kept by DSS for the table. */
    public String description;
    public List<String> tags = new ArrayList<>();
    public List<Column> columns = new ArrayList<>();
    public List<Column> partitionColumns = new ArrayList<>();
    public boolean isPartitioned;
    public List<ForeignKey> foreignKeys = new ArrayList<>();
    public List<Index> indexes = new ArrayList<>();
}
