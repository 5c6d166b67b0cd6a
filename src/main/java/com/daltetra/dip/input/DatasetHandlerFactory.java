/*
 * Chooses a handler in a fixed order: types with a registered meta first, then uploaded files,
 * then datasets on a connection. The connection is read in a read transaction, checked against the
 * dataset's type and matched by its class to a handler, and SQL connections have their password
 * decrypted first. buildTestHandlerAs builds a handler the same way and wraps it in the requested
 * test handler class.
 */
package com.daltetra.dip.input;

import java.util.Map;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.ElasticSearchConnection;
import com.daltetra.dip.connections.FilesystemConnection;
import com.daltetra.dip.connections.MariaDBConnection;
import com.daltetra.dip.connections.PostgreSQLConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetHandler;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchDatasetTestHandler;
import com.daltetra.dip.datasets.experimentsdb.ExperimentsDBDatasetHandler;
import com.daltetra.dip.datasets.fs.FilesystemDatasetHandler;
import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.ExternalSQLDatasetTestHandler;
import com.daltetra.dip.datasets.sql.MariaDBDatasetHandler;
import com.daltetra.dip.datasets.sql.PostgreSQLDatasetHandler;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;

/**
 * Builds the handler of a dataset by its type: {@code Filesystem}, {@code UploadedFiles},
 * {@code PostgreSQL}, {@code MariaDB}, {@code ElasticSearch}. The dataset's connection must exist, of the same type, and
 * be usable by the caller.
 */
public class DatasetHandlerFactory {
    /**
     * The only registered meta. Map.of makes the registry immutable, so getMeta fails for every
     * other type.
     */
    private static final Map<String, DatasetHandler.DatasetMeta<?, ?>> METAS = Map.of(ExperimentsDBDatasetHandler.TYPE, new ExperimentsDBDatasetHandler.Meta());

    /** The meta of a kind of dataset whose data is not on a connection ({@code ExperimentsDB}). */
    public static DatasetHandler.DatasetMeta<?, ?> getMeta(String type) {
        DatasetHandler.DatasetMeta<?, ?> meta = METAS.get(type);
        if (meta == null) throw ErrorContext.iaef("Datasets of type %s have no meta", type);
        return meta;
    }

    public static DatasetHandler build(AuthCtx authCtx, Dataset dataset) throws DKUSecurityException {
        // Meta-backed types need no connection and are built by their meta.
        if (METAS.containsKey(dataset.type)) {
            return METAS.get(dataset.type).build(authCtx, dataset);
        }
        // Uploaded files are built without any connection lookup.
        if (UploadedFilesDatasetHandler.TYPE.equals(dataset.type)) {
            return new UploadedFilesDatasetHandler(authCtx, dataset);
        }
        // The connection name is the params' "connection" string; when it is absent, null is
        // passed on to the lookup.
        String connectionName = dataset.params.has("connection") ? dataset.params.get("connection").getAsString() : null;
        DSSConnection connection;
        // Joins the thread's transaction when there is one, or begins a read transaction that the
        // try block closes right after the lookup.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            connection = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionName);
        }
        // Types must match exactly and case-sensitively: a PostgreSQL dataset on a MariaDB
        // connection fails here.
        if (!connection.getType().equals(dataset.type)) {
            throw ErrorContext.iaef("Dataset %s of type %s cannot use connection %s of type %s", dataset.getFullName(), dataset.type, connection.name, connection.getType());
        }
        // Passwords are decrypted if stored encrypted and handed in plain form to the SQL
        // handlers; filesystem and Elasticsearch handlers get none.
        PasswordEncryptionService pes = SpringUtils.getBean(PasswordEncryptionService.class);
        if (connection instanceof FilesystemConnection fs) return new FilesystemDatasetHandler(authCtx, dataset, fs);
        if (connection instanceof PostgreSQLConnection pg) return new PostgreSQLDatasetHandler(authCtx, dataset, pg, pes.decryptIfEncrypted(pg.params.password));
        if (connection instanceof ElasticSearchConnection es) return new ElasticSearchDatasetHandler(authCtx, dataset, es);
        if (connection instanceof MariaDBConnection m) return new MariaDBDatasetHandler(authCtx, dataset, m, pes.decryptIfEncrypted(m.params.password));
        // A connection of the right type but of a class not listed above ends up here.
        throw ErrorContext.iaef("Datasets of type %s are not supported", dataset.type);
    }

    /**
     * The test handler of the class for the dataset: {@code ExternalSQLDatasetTestHandler} for SQL datasets,
     * {@code ElasticSearchDatasetTestHandler} for Elasticsearch ones. It closes the handler it wraps.
     */
    public static Object buildTestHandlerAs(AuthCtx authCtx, Dataset dataset, Class<?> testHandlerClass) throws DKUSecurityException, java.io.IOException {
        DatasetHandler h = build(authCtx, dataset);
        // The class is compared with ==, so a subclass of a test handler class does not match, and
        // the handler must also be of the matching kind.
        if (testHandlerClass == ExternalSQLDatasetTestHandler.class && h instanceof AbstractSQLDatasetHandler sql) {
            return new ExternalSQLDatasetTestHandler(sql);
        }
        if (testHandlerClass == ElasticSearchDatasetTestHandler.class && h instanceof ElasticSearchDatasetHandler es) {
            return new ElasticSearchDatasetTestHandler(es);
        }
        // On a mismatch the new handler is closed before the error, since nothing else holds it.
        h.close();
        throw ErrorContext.iaef("Dataset %s of type %s cannot be tested as %s", dataset.getFullName(), dataset.type, testHandlerClass.getSimpleName());
    }
}
