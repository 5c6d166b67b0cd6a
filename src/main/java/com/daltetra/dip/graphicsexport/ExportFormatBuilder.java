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

    protected ExportFormat newFormat() {
        return new ExportFormat();
    }

    public ExportFormat build() {
        ExportFormat format = newFormat();
        format.fileType = parse(ExportFormat.FileType.class, StringUtils.defaultIfBlank(request.fileType, "PDF"), "file type");
        String paperSize = StringUtils.upperCase(StringUtils.defaultIfBlank(request.paperSize, "A4"));
        if (paperSize.equals("CUSTOM")) {
            if (request.width == null || request.height == null || request.width <= 0 || request.height <= 0) {
                throw new IllegalArgumentException("A CUSTOM paper size needs a positive width and height");
            }
            format.width = request.width;
            format.height = request.height;
            return format;
        }
        int[] size = PAPER_SIZES.get(paperSize);
        if (size == null) throw new IllegalArgumentException("Unknown paper size: " + request.paperSize + " (known: " + PAPER_SIZES.keySet() + ", CUSTOM)");
        String orientation = StringUtils.upperCase(StringUtils.defaultIfBlank(request.orientation, isLandscapeByDefault() ? "LANDSCAPE" : "PORTRAIT"));
        if (!orientation.equals("LANDSCAPE") && !orientation.equals("PORTRAIT")) throw new IllegalArgumentException("Unknown orientation: " + request.orientation);
        boolean landscape = orientation.equals("LANDSCAPE");
        format.width = landscape ? size[1] : size[0];
        format.height = landscape ? size[0] : size[1];
        return format;
    }

    private static <E extends Enum<E>> E parse(Class<E> clazz, String value, String what) {
        try {
            return Enum.valueOf(clazz, value.toUpperCase());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unknown " + what + ": " + value);
        }
    }
}
