/*
 * Turns a request's loose strings into a checked ExportFormat. build fills in defaults and takes
 * the size from a named paper size or from CUSTOM values. It swaps width and height for landscape.
 * Subclasses pick the default orientation and may supply a richer format through newFormat.
 */
package com.daltetra.dip.graphicsexport;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportRequest;

/**
 * Turns an export request into the format of its file; a bad value is a bad argument.
 */
public abstract class ExportFormatBuilder<R extends ExportRequest> {
    /** Portrait sizes in points (1/72 inch). */
    private static final Map<String, int[]> PAPER_SIZES = Map.of("A4", new int[]{595, 842}, "A3", new int[]{842, 1191},
            "A2", new int[]{1191, 1684}, "A1", new int[]{1684, 2384}, "A0", new int[]{2384, 3370},
            "LETTER", new int[]{612, 792}, "LEGAL", new int[]{612, 1008});

    protected final R request;

    protected ExportFormatBuilder(R request) {
        this.request = request;
    }

    /** The orientation when the request names none. */
    protected abstract boolean isLandscapeByDefault();

    /**
     * Hook for subclasses whose format has more fields; build sets only the base ones.
     */
    protected ExportFormat newFormat() {
        return new ExportFormat();
    }

    public ExportFormat build() {
        ExportFormat format = newFormat();
        // A blank type means PDF and case is ignored; the check comes before valueOf, so a bad
        // type gets this message rather than valueOf's.
        String type = StringUtils.upperCase(StringUtils.defaultIfBlank(request.fileType, "PDF"));
        require(type.equals("PDF") || type.equals("PNG"), "Unknown file type: " + request.fileType + " (known: PDF, PNG)");
        format.fileType = ExportFormat.FileType.valueOf(type);
        String paperSize = StringUtils.upperCase(StringUtils.defaultIfBlank(request.paperSize, "A4"));
        // CUSTOM takes the width and height as given and ignores the orientation.
        if (paperSize.equals("CUSTOM")) {
            require(request.width != null && request.height != null && request.width > 0 && request.height > 0, "A CUSTOM paper size needs a positive width and height");
            format.width = request.width;
            format.height = request.height;
            return format;
        }
        int[] size = PAPER_SIZES.get(paperSize);
        // Map.of has no fixed iteration order, so the known sizes may be listed in any order.
        require(size != null, "Unknown paper size: " + request.paperSize + " (known: " + PAPER_SIZES.keySet() + ", CUSTOM)");
        String orientation = StringUtils.upperCase(StringUtils.defaultIfBlank(request.orientation, isLandscapeByDefault() ? "LANDSCAPE" : "PORTRAIT"));
        require(orientation.equals("LANDSCAPE") || orientation.equals("PORTRAIT"), "Unknown orientation: " + request.orientation);
        boolean landscape = orientation.equals("LANDSCAPE");
        // Sizes are stored portrait, so landscape swaps them: A4 landscape gives width 842 and
        // height 595.
        format.width = size[landscape ? 1 : 0];
        format.height = size[landscape ? 0 : 1];
        return format;
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
