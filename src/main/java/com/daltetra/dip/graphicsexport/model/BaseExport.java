/*
 * Gives each export a project key and a random id of its own, which BaseExportService uses to name
 * the export's directory.
 */
package com.daltetra.dip.graphicsexport.model;

import org.apache.commons.lang.RandomStringUtils;

/**
 * One export of an object of a project, under an id of its own.
 */
public abstract class BaseExport {
    public final String projectKey;
    public final String exportId = RandomStringUtils.randomAlphanumeric(16);

    protected BaseExport(String projectKey) {
        this.projectKey = projectKey;
    }
}
