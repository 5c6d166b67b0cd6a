/*
 * Builds the MariaDB-specific SQL text for a table dataset: backquoted identifiers, MariaDB column
 * types and a query that composes an ALTER TABLE comment statement. All of it is used through the
 * shared SQL dataset handler it extends.
 */
package com.daltetra.dip.datasets.sql;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.connections.MariaDBConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.AuthCtx;

/**
 * A table of a MariaDB database.
 */
public class MariaDBDatasetHandler extends AbstractSQLDatasetHandler {
    public MariaDBDatasetHandler(AuthCtx authCtx, Dataset dataset, MariaDBConnection connection, String password) {
        super(authCtx, dataset, connection, password);
    }

    /** A MariaDB database has no schemas: the table is named in its catalog (its database) when the dataset names one. */
    @Override
    public String getQuotedTable() {
        // The schema wins when it is not blank, else the catalog is used. For example, a blank
        // schema, catalog sales and table orders give `sales`.`orders`, and both blank give just
        // `orders`.
        String db = StringUtils.defaultIfBlank(config.schema, config.catalog);
        return (StringUtils.isBlank(db) ? "" : quote(db) + ".") + quote(getTableName());
    }

    @Override
    protected String quote(String identifier) {
        // A backquote inside the name is doubled, so a`b becomes `a``b`; a null identifier throws
        // NullPointerException.
        return "`" + identifier.replace("`", "``") + "`";
    }

    @Override
    protected String sqlType(SchemaColumn.Type type) {
        switch (type) {
            case INT: return "INT";
            case BIGINT: return "BIGINT";
            case DOUBLE: return "DOUBLE";
            case BOOLEAN: return "BOOLEAN";
            case DATE: return "DATETIME";
            // Any type not listed, including types added to the enum later, is stored as TEXT.
            default: return "TEXT";
        }
    }

    @Override
    protected String commentStatementQuery() {
        // The first parameter is concatenated as is, so it must already be a quoted table name;
        // MariaDB's QUOTE turns the second into a string literal.
        return "SELECT CONCAT('ALTER TABLE ', ?, ' COMMENT = ', QUOTE(?))";
    }
}
