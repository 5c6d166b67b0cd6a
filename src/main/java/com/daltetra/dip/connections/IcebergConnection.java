/*
 * Holds the base URL of an Iceberg REST catalog, and validate accepts only a non-blank http or
 * https URL before saving.
 */
package com.daltetra.dip.connections;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.utils.ErrorContext;

/**
 * A connection to an Iceberg catalog, by the URL of its REST catalog API.
 */
public class IcebergConnection extends DSSConnection {
    static final String TYPE = "Iceberg";

    public static class IcebergParams {
        /** For example {@code http://host:8181}; the API is under {@code /v1}. */
        public String catalogUrl;
    }

    public IcebergParams params = new IcebergParams();

    public IcebergConnection() {
        super(TYPE);
    }

    @Override
    public void validate() {
        if (params == null || StringUtils.isBlank(params.catalogUrl)) throw ErrorContext.iae("Missing 'params.catalogUrl'");
        if (!params.catalogUrl.startsWith("http://") && !params.catalogUrl.startsWith("https://")) throw ErrorContext.iaef("Not an HTTP URL: %s", params.catalogUrl);
    }
}
