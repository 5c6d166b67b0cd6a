/*
 * Holds what enrich needs besides the project: the article to start from, if any, whether to
 * follow its descendants and whether to list attachments. It also holds the format that getFormat
 * hands back.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;

/**
 * The export of one article of a project's wiki (with its children or not), or of the whole wiki
 * when no article is named.
 */
public class WikiExport extends BaseExport {
    public final ExportFormat format;
    public final String articleId;
    public final boolean exportChildren;
    public final boolean exportAttachments;

    public WikiExport(String projectKey, ExportFormat format, String articleId, boolean exportChildren, boolean exportAttachments) {
        super(projectKey);
        this.format = format;
        this.articleId = articleId;
        this.exportChildren = exportChildren;
        this.exportAttachments = exportAttachments;
    }

    /**
     * Whole-wiki form: no article is named, so enrich takes every taxonomy node.
     */
    public WikiExport(String projectKey, ExportFormat format, boolean exportAttachments) {
        this(projectKey, format, null, true, exportAttachments);
    }
}
