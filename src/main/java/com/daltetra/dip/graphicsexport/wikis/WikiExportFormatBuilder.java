/*
 * Sets the only choice ExportFormatBuilder leaves open, the default orientation, so a wiki request
 * for A4 without an orientation gives 595 by 842.
 */
package com.daltetra.dip.graphicsexport.wikis;

import com.daltetra.dip.graphicsexport.ExportFormatBuilder;
import com.daltetra.dip.graphicsexport.wikis.model.WikiExportRequest;

/**
 * The format of a wiki export: portrait unless asked otherwise, as documents are.
 */
public class WikiExportFormatBuilder extends ExportFormatBuilder<WikiExportRequest> {
    public WikiExportFormatBuilder(WikiExportRequest request) {
        super(request);
    }

    @Override
    protected boolean isLandscapeByDefault() {
        return false;
    }
}
