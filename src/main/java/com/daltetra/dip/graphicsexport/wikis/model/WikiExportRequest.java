/*
 * Adds the two wiki choices to the request's format fields; as primitive booleans they are false
 * unless set.
 */
package com.daltetra.dip.graphicsexport.wikis.model;

import com.daltetra.dip.graphicsexport.model.ExportRequest;

/**
 * An export of a wiki article (with its children if asked) or of the whole wiki, listing the
 * articles' attachments if asked.
 */
public class WikiExportRequest extends ExportRequest {
    public boolean exportChildren;
    public boolean exportAttachments;
}
