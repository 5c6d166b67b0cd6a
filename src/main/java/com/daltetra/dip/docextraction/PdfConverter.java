/*
 * Makes a PDF from an input document. A file whose extension is pdf is copied unchanged; any other
 * is read through Extractor.read into its flat list of headings, texts and tables and then laid
 * out line by line on A4 pages. The nested Writer owns the PDDocument and the content stream of
 * the current page, and tracks y, the baseline of the last line written. paragraph opens pages as
 * needed, and save must come before close for anything to be written.
 */
package com.daltetra.dip.docextraction;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import com.daltetra.common.server.SerializedError;

/**
 * Converts a document to PDF: a PDF stays as it is; any other format {@link Extractor} reads is
 * written as PDF text, its headings in larger bold type and its tables a row a line.
 */
public class PdfConverter {
    /**
     * Space in points left at the top and bottom of each page and on both sides of wrapped lines.
     */
    private static final float MARGIN = 50;

    public static class PDFConverterRequest {
        public Extractor.Inputs inputs = new Extractor.Inputs();
        /** The managed folder of the project the PDF goes to (convert/to-pdf). */
        public String outputManagedFolderRef;
    }

    public static class PDFConverterResponseOrError {
        public boolean ok;
        public String outputManagedFolderRef;
        public String outputFilePath;
        public long size;
        public SerializedError error;
        /**
         * Marked transient, so serializers that honour it send only error, its serialized form.
         */
        public transient Throwable throwable;

        public static PDFConverterResponseOrError fromError(Throwable e) {
            PDFConverterResponseOrError r = new PDFConverterResponseOrError();
            r.throwable = e;
            r.error = new SerializedError(e, false);
            return r;
        }
    }

    /** The name of the PDF made from the file of that name. */
    static String pdfName(String fileName) {
        // Drops folders and the last extension: "docs/report.docx" gives "report.pdf" and
        // "a.tar.gz" gives "a.tar.pdf". A name whose only dot is its first character, like
        // ".notes", keeps that dot and gives ".notes.pdf".
        String base = new File(fileName).getName();
        int dot = base.lastIndexOf('.');
        return (dot > 0 ? base.substring(0, dot) : base) + ".pdf";
    }

    static void convert(File in, String fileName, File out) throws IOException {
        if (Extractor.extension(fileName).equals("pdf")) {
            // REPLACE_EXISTING overwrites any file already at out.
            Files.copy(in.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        List<Extractor.Node> blocks = Extractor.read(in, fileName);
        try (Writer w = new Writer()) {
            for (Extractor.Node b : blocks) {
                if (Extractor.SECTION.equals(b.type)) {
                    // Extra space before each heading; before the first page it is lost, because
                    // newPage resets y.
                    w.y -= 8;
                    // Headings are 18 pt at level 1 and 2 pt smaller per level, never below 12, so
                    // level 3 gives 14.
                    w.paragraph(b.title, w.bold, Math.max(18 - 2 * (b.level - 1), 12));
                } else if (Extractor.TEXT.equals(b.type)) {
                    w.paragraph(b.text, w.regular, 11);
                } else {
                    // Each table row is one line with its cells joined by bars, and the first row
                    // is bold.
                    for (int i = 0; i < b.rows.size(); i++) w.paragraph(String.join(" | ", b.rows.get(i)), i == 0 ? w.bold : w.regular, 10);
                }
                // Gap after every block; if it leaves too little room, the next paragraph opens a
                // new page.
                w.y -= 6;
            }
            w.save(out);
        }
    }

    private static class Writer implements AutoCloseable {
        final PDDocument doc = new PDDocument();
        final PDFont regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
        final PDFont bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
        PDPageContentStream page;
        /**
         * Baseline of the last line, in points from the page bottom; it only has meaning once a
         * page is open.
         */
        float y;

        void paragraph(String text, PDFont font, float size) throws IOException {
            for (String line : text.split("\n")) {
                for (String l : wrap(encodable(font, line), font, size)) {
                    // A new page opens before the first line, and whenever less than one font size
                    // is left above the bottom margin.
                    if (page == null || y - size < MARGIN) newPage();
                    // Line height is 1.3 times the size, so 11 pt text moves down 14.3 points per
                    // line.
                    y -= size * 1.3f;
                    page.beginText();
                    page.setFont(font, size);
                    page.newLineAtOffset(MARGIN, y);
                    page.showText(l);
                    page.endText();
                }
            }
        }

        void newPage() throws IOException {
            // The previous page's stream is closed before another is opened on the same document.
            if (page != null) page.close();
            PDPage p = new PDPage(PDRectangle.A4);
            doc.addPage(p);
            page = new PDPageContentStream(doc, p);
            y = p.getMediaBox().getHeight() - MARGIN;
        }

        private static List<String> wrap(String text, PDFont font, float size) throws IOException {
            // Width available between the margins, about 495 points on A4.
            float max = PDRectangle.A4.getWidth() - 2 * MARGIN;
            List<String> ret = new ArrayList<>();
            StringBuilder cur = new StringBuilder();
            for (String word : text.split(" ")) {
                String next = cur.length() == 0 ? word : cur + " " + word;
                // Widths come in thousandths of the size. A word alone on a line is kept even when
                // it is wider than the page.
                if (cur.length() > 0 && font.getStringWidth(next) / 1000 * size > max) {
                    ret.add(cur.toString());
                    cur = new StringBuilder(word);
                } else {
                    cur = new StringBuilder(next);
                }
            }
            // There is always at least one line, so an empty text still takes up a line's height.
            ret.add(cur.toString());
            return ret;
        }

        /** The text with the characters the font cannot show as '?', and controls as spaces. */
        private static String encodable(PDFont font, String text) {
            StringBuilder b = new StringBuilder();
            text.codePoints().forEach(cp -> {
                // Each code point is tested with the font's own encode, the one showText relies
                // on, so whatever passes will not make showText throw later.
                String c = Character.isISOControl(cp) ? " " : new String(Character.toChars(cp));
                try {
                    font.encode(c);
                    b.append(c);
                } catch (IllegalArgumentException | IOException e) {
                    b.append('?');
                }
            });
            return b.toString();
        }

        void save(File out) throws IOException {
            // An empty document still gets one blank page before it is saved.
            if (page == null) newPage();
            page.close();
            // Cleared so that close does not close the stream a second time.
            page = null;
            doc.save(out);
        }

        @Override
        public void close() throws IOException {
            // Also runs after a failure before save, so the document is released either way.
            if (page != null) page.close();
            doc.close();
        }
    }
}
