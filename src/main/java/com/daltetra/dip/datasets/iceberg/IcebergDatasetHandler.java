/*
 * Reads which Iceberg table a dataset points at from its params, using the dataset's own name when
 * no table is given. The handler holds no connection or other resource, so closing it does
 * nothing.
 */
package com.daltetra.dip.datasets.iceberg;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;

/**
 * A dataset that is a table of an Iceberg catalog; params {@code namespace} (levels joined by dots)
 * and {@code table}. Only the table's identifier is read here: there is no Iceberg dataset type yet.
 */
public class IcebergDatasetHandler implements AutoCloseable {
    private final Dataset dataset;

    public IcebergDatasetHandler(AuthCtx authCtx, Dataset dataset) {
        this.dataset = dataset;
    }

    public TableIdentifier resolveTableIdentifier() {
        String ns = dataset.params.has("namespace") ? dataset.params.get("namespace").getAsString() : "";
        String table = dataset.params.has("table") ? dataset.params.get("table").getAsString() : dataset.name;
        // A namespace param "a.b" gives the levels a and b; a missing or empty one gives the empty
        // namespace, so the table has no levels before it.
        return TableIdentifier.of(ns.isEmpty() ? Namespace.empty() : Namespace.of(ns.split("\\.")), table);
    }

    @Override
    public void close() {
    }
}
