/*
 * Builds the PostgreSQL-specific SQL text for a table dataset: double-quoted identifiers,
 * PostgreSQL column types and a query composing a COMMENT ON TABLE statement. All of it is used
 * through the shared SQL dataset handler it extends.
 */
package com.daltetra.dip.datasets.sql;

import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.security.AuthCtx;

/**
 * A table of a PostgreSQL database.
 */
public class PostgreSQLDatasetHandler extends AbstractSQLDatasetHandler {
    public PostgreSQLDatasetHandler(AuthCtx authCtx, Dataset dataset, PostgreSQLConnection connection, String password) {
        super(authCtx, dataset, connection, password);
    }

    @Override
    protected String quote(String identifier) {
        // An embedded double quote is doubled, so my"t becomes "my""t".
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    @Override
    protected String sqlType(SchemaColumn.Type type) {
        switch (type) {
            case INT: return "integer";
            case BIGINT: return "bigint";
            case DOUBLE: return "double precision";
            case BOOLEAN: return "boolean";
            case DATE: return "timestamp";
            default: return "text";
        }
    }

    @Override
    protected String commentStatementQuery() {
        // format inserts the first parameter as is, so it must already be a quoted table name, and
        // renders the second as a string literal through %L; the casts give both placeholders a
        // type.
        return "SELECT format('COMMENT ON TABLE %s IS %L', ?::text, ?::text)";
    }
}
