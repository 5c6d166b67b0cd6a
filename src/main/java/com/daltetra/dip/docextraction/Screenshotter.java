/*
 * Renders pages of a PDF with PDFBox into PNG images and returns them base64-encoded, one batch
 * per call. `take` opens the file, works out the page window from the settings, and calls `png`
 * for each page in it. It then fills in the paging fields so the caller can ask for the next batch
 * by starting at `lastResultIndex + 1`. The request and response classes are plain holders for
 * JSON, and `fromError` turns a failure into a response whose `ok` stays false.
 */
package com.daltetra.dip.docextraction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.daltetra.common.server.SerializedError;

/**
 * Takes PNG images of the pages of a PDF, a batch at a time.
 */
public class Screenshotter {
    public static class ScreenshotterRequest {
        public Extractor.Inputs inputs = new Extractor.Inputs();
        public Settings settings = new Settings();
    }

    public static class Settings {
        /** The managed folder of the project the images go to; they are answered inline when unset. */
        public String outputManagedFolderRef;
        public Integer dpi;
        /** The first page (from 0) and the most pages to take; all from the first when unset. */
        public Integer startIndex;
        public Integer maxResults;
    }

    public static class Screenshot {
        public int pageIndex;
        public String mimeType = "image/png";
        /** The image in base64, or its path in the output folder. */
        public String data;
        public String outputFilePath;
    }

    public static class ScreenshotterResponseOrError {
        public boolean ok;
        public List<Screenshot> screenshots = new ArrayList<>();
        public int lastResultIndex;
        public boolean hasMoreResults;
        public int totalResults;
        public SerializedError error;
        public transient Throwable throwable;

        /**
         * Keeps the throwable for the server side only, since the field is transient, and ships a
         * `SerializedError` instead. `ok` is left false and `screenshots` empty.
         */
        public static ScreenshotterResponseOrError fromError(Throwable e) {
            ScreenshotterResponseOrError r = new ScreenshotterResponseOrError();
            r.throwable = e;
            r.error = new SerializedError(e, false);
            return r;
        }
    }

    /**
     * Renders one page, counted from 0, at the given DPI in RGB and encodes it as PNG into memory.
     * The whole image is held as bytes, so memory grows with DPI and page size.
     */
    static byte[] png(PDFRenderer renderer, int pageIndex, float dpi) throws IOException {
        BufferedImage image = renderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The document is closed by try-with-resources once every page of the window has been
     * rendered, so the renderer must not be used after this returns.
     */
    static ScreenshotterResponseOrError take(File pdf, Settings settings) throws IOException {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            ScreenshotterResponseOrError r = new ScreenshotterResponseOrError();
            PDFRenderer renderer = new PDFRenderer(doc);
            int start = settings.startIndex == null ? 0 : settings.startIndex;
            int n = doc.getNumberOfPages();
            // The window ends at `start + maxResults`, capped at the page count. For example, with
            // 10 pages, start 8 and maxResults 5, the end is min(10, 13) = 10.
            int end = settings.maxResults == null ? n : Math.min(n, start + settings.maxResults);
            // Rejects a start outside the document or an empty window, such as maxResults 0 or a
            // PDF with no pages, instead of answering an empty batch.
            if (start < 0 || start >= n || end <= start) {
                throw new IllegalArgumentException("No page to take from index " + start + " (" + n + " pages)");
            }
            for (int i = start; i < end; i++) {
                Screenshot s = new Screenshot();
                s.pageIndex = i;
                // The DPI defaults to 100 when unset.
                s.data = Base64.getEncoder().encodeToString(png(renderer, i, settings.dpi == null ? 100 : settings.dpi));
                r.screenshots.add(s);
            }
            r.ok = true;
            // With 10 pages, start 0 and maxResults 3, this gives lastResultIndex 2,
            // hasMoreResults true and totalResults 10.
            r.lastResultIndex = end - 1;
            r.hasMoreResults = end < n;
            r.totalResults = n;
            return r;
        }
    }
}
