/*
 * Turns a document file into a tree of nodes. read picks a reader by the file's extension, and
 * each reader yields a flat, ordered list of section, text and table nodes with section levels
 * already set. extract then nests that list with a stack of open sections, putting each block
 * under the innermost open section whose level is lower than its own. Tree carries either that
 * root or a failure, and toDTO prunes blank nodes and flattens the tree's text into one string
 * beside it. PdfConverter reuses read and extension, so it shares the same flat list and node
 * types.
 */
package com.daltetra.dip.docextraction;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTableCell;
import org.apache.poi.xslf.usermodel.XSLFTableRow;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFStyle;
import org.apache.poi.xwpf.usermodel.XWPFTable;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.docextraction.common.InputRefs;

/**
 * Reads documents into a tree of sections, text and tables: PDF with PDFBox (a line set in a font
 * larger than the body's is a heading, the largest size the outermost level), docx, pptx (a section
 * a slide), xlsx and xls (a section a sheet) with POI, txt and md (markdown headings). Any other
 * format is refused.
 */
public class Extractor {
    static final String DOCUMENT = "DOCUMENT";
    static final String SECTION = "SECTION";
    static final String TEXT = "TEXT";
    static final String TABLE = "TABLE";

    /**
     * Must match the whole style id or name, because matches is used: "Heading 2" and "heading2"
     * give 2, but a two-digit level such as "Heading 10" matches nothing.
     */
    private static final Pattern HEADING_STYLE = Pattern.compile("(?i)heading\\s*([1-9])");
    /**
     * One to six hashes followed by at least one space, so "#Title" and seven hashes are not
     * headings.
     */
    private static final Pattern MD_HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");

    public static class Inputs {
        public InputRefs.DocumentRef document;
    }

    public static class Settings {
        /** Headings down to this level open sections; deeper ones stay as text. All when unset. */
        public Integer maxSectionDepth;
    }

    public static class VLMSettings {
        public String llmId;
        public String llmPrompt;
        /** Pages sent to the LLM in one query (default 1), and pages shared with the previous query (default 0). */
        public Integer windowSize;
        public Integer windowOverlap;
    }

    public static class Request {
        public Inputs inputs = new Inputs();

        public static class RawText extends Request {
            public Settings settings = new Settings();
        }

        public static class Structured extends Request {
            public Settings settings = new Settings();
        }

        public static class VLM extends Request {
            public VLMSettings settings = new VLMSettings();
        }
    }

    /** A node of the tree: the document, a section (title, level), a text, or a table (rows of cells). */
    public static class Node {
        public String type;
        public String title;
        /**
         * For a section this is its heading level, with 1 outermost; readPdf also uses it on raw
         * lines to hold the font size in half points.
         */
        public Integer level;
        public String text;
        public List<List<String>> rows;
        /** The page or slide (from 1) where it starts, when the format has pages. */
        public Integer page;
        public List<Node> children;

        /**
         * A section keeps value as its title and every other type keeps it as its text; tables
         * pass null and set rows afterwards.
         */
        static Node of(String type, String value, Integer page) {
            Node n = new Node();
            n.type = type;
            if (SECTION.equals(type)) n.title = value; else n.text = value;
            n.page = page;
            return n;
        }

        static Node section(String title, int level, Integer page) {
            Node n = of(SECTION, title, page);
            n.level = level;
            return n;
        }

        static Node table(List<List<String>> rows, Integer page) {
            Node n = of(TABLE, null, page);
            n.rows = rows;
            return n;
        }

        /** Its text as lines: titles, texts, table rows with cells between bars. */
        void appendText(List<String> out) {
            if (title != null) out.add(title);
            if (text != null) out.add(text);
            // A whole table becomes one entry with its rows on separate lines, so it stays one
            // block when toDTO joins the entries with blank lines.
            if (rows != null) out.add(rows.stream().map(r -> String.join(" | ", r)).collect(Collectors.joining("\n")));
            if (children != null) children.forEach(c -> c.appendText(out));
        }

        /**
         * The check is recursive: a section with a blank title counts as empty only when all its
         * descendants do, while a titled section with no content is kept.
         */
        boolean isEmpty() {
            return StringUtils.isBlank(title) && StringUtils.isBlank(text) && (rows == null || rows.isEmpty())
                    && (children == null || children.stream().allMatch(Node::isEmpty));
        }
    }

    public static class ResponseOrError {
        /** The whole text first, then the tree it comes from; or the error. */
        public static class TextFirstResponseDTO {
            public boolean ok;
            public String text;
            public Node content;
            public SerializedError error;
        }

        public static class Tree {
            public Node root;
            public Throwable throwable;

            public static Tree fromError(Throwable e) {
                Tree t = new Tree();
                t.throwable = e;
                return t;
            }

            /** The answer; nodes without text are dropped unless kept. */
            public TextFirstResponseDTO toDTO(boolean keepEmptyNodes) {
                TextFirstResponseDTO dto = new TextFirstResponseDTO();
                // An error answer leaves ok false and carries no text or content.
                if (throwable != null) {
                    dto.error = new SerializedError(throwable, false);
                    return dto;
                }
                // Pruning edits the tree in place, so the content returned is the pruned tree as
                // well.
                if (!keepEmptyNodes) prune(root);
                List<String> lines = new ArrayList<>();
                root.appendText(lines);
                dto.ok = true;
                // Entries are separated by a blank line, so title "Intro" followed by text "Hello"
                // gives "Intro\n\nHello".
                dto.text = String.join("\n\n", lines);
                dto.content = root;
                return dto;
            }

            /**
             * Empty children are dropped before recursing into the ones left; the root itself is
             * never removed.
             */
            private static void prune(Node n) {
                if (n.children == null) return;
                n.children.removeIf(Node::isEmpty);
                n.children.forEach(Tree::prune);
            }
        }
    }

    /**
     * A null language leaves out the sentence that names the answer language.
     */
    public static String getSummaryExtractionPrompt(String language) {
        return "Extract the content of these document pages: transcribe their headings, text and tables in reading order, "
                + "and describe their figures and images in a few sentences." + (language == null ? "" : " Answer in " + language + ".");
    }

    /** The tree of the document; headings deeper than the depth stay as text (0: a flat text). */
    static ResponseOrError.Tree extract(File f, String fileName, int maxSectionDepth) throws IOException {
        Node root = Node.of(DOCUMENT, null, null);
        root.children = new ArrayList<>();
        Deque<Node> open = new ArrayDeque<>();
        open.push(root);
        for (Node b : read(f, fileName)) {
            // A section deeper than the limit becomes a text holding its title in the same place.
            // With a limit of 2, a level-3 heading stays as a text line inside its level-2
            // section. A limit of 0 turns every heading into text, since readers only give levels
            // from 1.
            if (SECTION.equals(b.type) && b.level > maxSectionDepth) {
                b = Node.of(TEXT, b.title, b.page);
            }
            if (SECTION.equals(b.type)) {
                while (open.peek() != root && open.peek().level >= b.level) open.pop();
                // Only sections get a child list, since only they are pushed and later receive
                // blocks.
                b.children = new ArrayList<>();
                open.peek().children.add(b);
                open.push(b);
            } else {
                // Texts and tables go under the innermost open section, or under the root before
                // any heading.
                open.peek().children.add(b);
            }
        }
        ResponseOrError.Tree t = new ResponseOrError.Tree();
        t.root = root;
        return t;
    }

    static String extension(String fileName) {
        String name = StringUtils.defaultString(fileName);
        int dot = name.lastIndexOf('.');
        // Returns "" when there is no dot, when the last dot comes before the last slash (as in
        // "v1.2/readme"), or when the name is null. Otherwise it returns the lowercased text after
        // the last dot, so "Report.PDF" gives "pdf".
        return dot < 0 || name.lastIndexOf('/') > dot ? "" : name.substring(dot + 1).toLowerCase();
    }

    /** The document as a flat list of sections (headings), texts and tables, in order. */
    static List<Node> read(File f, String fileName) throws IOException {
        String ext = extension(fileName);
        switch (ext) {
            case "pdf": return readPdf(f);
            case "docx": return readDocx(f);
            case "pptx": return readPptx(f);
            case "xlsx":
            case "xls": return readWorkbook(f);
            case "txt":
            case "md": return readText(f, ext.equals("md"));
            default:
                // The message names the whole file when it has no extension.
                throw new IllegalArgumentException("Unsupported document format: " + (ext.isEmpty() ? fileName : "." + ext)
                        + " (supported: pdf, docx, pptx, xlsx, xls, txt, md)");
        }
    }

    private static List<Node> readPdf(File f) throws IOException {
        List<Node> lines = new ArrayList<>();
        try (PDDocument doc = Loader.loadPDF(f)) {
            // Overrides the output hooks so nothing is written as plain text; instead each visual
            // line becomes a TEXT node that carries its average font size.
            PDFTextStripper stripper = new PDFTextStripper() {
                final StringBuilder line = new StringBuilder();
                // Sum of the font sizes of the current line's characters, and their count; both
                // are reset with each line.
                float sizes;
                int chars;

                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    line.append(text);
                    for (TextPosition p : positions) sizes += p.getFontSizeInPt();
                    chars += positions.size();
                }

                @Override
                protected void writeWordSeparator() {
                    line.append(' ');
                }

                @Override
                protected void writeLineSeparator() {
                    if (!line.toString().isBlank()) {
                        Node n = Node.of(TEXT, line.toString().strip(), getCurrentPageNo());
                        // The average size is doubled and rounded, giving half points: characters
                        // at 11 pt give 22, which keeps half-point sizes distinct.
                        n.level = Math.round(2 * sizes / Math.max(chars, 1));
                        lines.add(n);
                    }
                    line.setLength(0);
                    sizes = 0;
                    chars = 0;
                }

                @Override
                protected void endPage(PDPage page) throws IOException {
                    // Flushes the page's last line here so it carries this page's number and is
                    // not joined to the next page's first line; a blank flush adds nothing.
                    writeLineSeparator();
                    super.endPage(page);
                }
            };
            // Orders text by its position on the page rather than by content stream order.
            stripper.setSortByPosition(true);
            // The returned string is not used; the overrides collect the lines.
            stripper.getText(doc);
        }
        // Sizes in half points, kept in level until lines become sections or texts
        Map<Integer, Integer> charsBySize = new HashMap<>();
        // Weighs each size by the number of characters set in it.
        for (Node l : lines) charsBySize.merge(l.level, l.text.length(), Integer::sum);
        // The body size is the one with the most characters; when there are no lines it is 0.
        int body = charsBySize.entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey).orElse(0);
        TreeSet<Integer> headingSizes = new TreeSet<>();
        // Only sizes more than 15% above the body are headings: with a body of 22 the bound is
        // 25.3, so 26 (13 pt) counts and 24 does not.
        for (Node l : lines) if (l.level > body * 1.15) headingSizes.add(l.level);
        List<Integer> bySize = new ArrayList<>(headingSizes.descendingSet());
        List<Node> ret = new ArrayList<>();
        Node para = null;
        for (Node l : lines) {
            if (headingSizes.contains(l.level)) {
                // The largest heading size is level 1, the next is 2 and so on, capped at 6; sizes
                // {36, 28, 26} give levels 1, 2 and 3.
                ret.add(Node.section(l.text, Math.min(bySize.indexOf(l.level) + 1, 6), l.page));
                para = null;
            } else if (para != null && para.page.equals(l.page)) {
                para.text += "\n" + l.text;
            } else {
                para = Node.of(TEXT, l.text, l.page);
                ret.add(para);
            }
        }
        return ret;
    }

    private static List<Node> readDocx(File f) throws IOException {
        List<Node> ret = new ArrayList<>();
        try (InputStream in = new FileInputStream(f); XWPFDocument doc = new XWPFDocument(in)) {
            for (IBodyElement e : doc.getBodyElements()) {
                // Blank paragraphs are dropped, while paragraphs and tables keep their body order.
                // Docx has no pages, so page stays null.
                if (e instanceof XWPFParagraph p && !p.getText().isBlank()) {
                    Integer level = headingLevel(doc, p.getStyleID());
                    ret.add(level == null ? Node.of(TEXT, p.getText().strip(), null) : Node.section(p.getText().strip(), level, null));
                } else if (e instanceof XWPFTable t) {
                    // Each table row becomes the stripped texts of its cells.
                    ret.add(Node.table(t.getRows().stream().map(r -> r.getTableCells().stream().map(c -> c.getText().strip()).toList()).toList(), null));
                }
            }
        }
        return ret;
    }

    /** The level of a heading style (by id or name, "Heading 2", "heading2"...; "Title" is 1), null for other styles. */
    private static Integer headingLevel(XWPFDocument doc, String styleId) {
        if (styleId == null) return null;
        // A document without a styles part leaves only the id to test.
        XWPFStyle style = doc.getStyles() == null ? null : doc.getStyles().getStyle(styleId);
        // Tries the id first and then the style's name, so either spelling can give the level.
        for (String name : new String[]{styleId, style == null ? "" : style.getName()}) {
            Matcher m = HEADING_STYLE.matcher(StringUtils.defaultString(name));
            if (m.matches()) return Integer.parseInt(m.group(1));
            if ("title".equalsIgnoreCase(name)) return 1;
        }
        return null;
    }

    private static List<Node> readPptx(File f) throws IOException {
        List<Node> ret = new ArrayList<>();
        try (InputStream in = new FileInputStream(f); XMLSlideShow show = new XMLSlideShow(in)) {
            for (XSLFSlide slide : show.getSlides()) {
                int n = slide.getSlideNumber();
                // Every slide is a level-1 section with its slide number as its page; a slide
                // without a title gets "Slide n" as its section title.
                String title = StringUtils.strip(slide.getTitle());
                ret.add(Node.section(StringUtils.defaultIfBlank(title, "Slide " + n), 1, n));
                for (XSLFShape shape : slide.getShapes()) {
                    // Skips text shapes that repeat the title, so the title is not given twice.
                    if (shape instanceof XSLFTextShape ts && !ts.getText().isBlank() && !ts.getText().strip().equals(title)) {
                        ret.add(Node.of(TEXT, ts.getText().strip(), n));
                    } else if (shape instanceof XSLFTable t) {
                        List<List<String>> rows = new ArrayList<>();
                        for (XSLFTableRow r : t.getRows()) rows.add(r.getCells().stream().map(XSLFTableCell::getText).map(String::strip).toList());
                        ret.add(Node.table(rows, n));
                    }
                }
            }
        }
        return ret;
    }

    private static List<Node> readWorkbook(File f) throws IOException {
        List<Node> ret = new ArrayList<>();
        DataFormatter fmt = new DataFormatter();
        // Opened read-only without a password; the same call handles both xls and xlsx.
        try (Workbook wb = WorkbookFactory.create(f, null, true)) {
            for (Sheet sheet : wb) {
                ret.add(Node.section(sheet.getSheetName(), 1, null));
                List<List<String>> rows = new ArrayList<>();
                // Rows absent from the sheet are not visited, so gaps between rows do not appear
                // in the table.
                for (Row r : sheet) {
                    List<String> cells = new ArrayList<>();
                    // getLastCellNum is one past the last cell, so the loop covers every column up
                    // to the last one; missing cells format as "" and keep the columns aligned.
                    for (int c = 0; c < r.getLastCellNum(); c++) cells.add(fmt.formatCellValue(r.getCell(c)));
                    rows.add(cells);
                }
                // A sheet with no rows becomes a section only.
                if (!rows.isEmpty()) ret.add(Node.table(rows, null));
            }
        }
        return ret;
    }

    private static List<Node> readText(File f, boolean markdown) throws IOException {
        List<Node> ret = new ArrayList<>();
        StringBuilder para = new StringBuilder();
        // The added newline ends the file with a blank line that flushes the last paragraph. The
        // -1 limit keeps trailing empty strings, and \r?\n handles CRLF files.
        for (String line : (Files.readString(f.toPath(), StandardCharsets.UTF_8) + "\n").split("\r?\n", -1)) {
            Matcher m = MD_HEADING.matcher(line);
            // A blank line ends the paragraph, and in md so does a heading; in txt, "# x" stays
            // text.
            if (line.isBlank() || (markdown && m.matches())) {
                if (para.length() > 0) ret.add(Node.of(TEXT, para.toString(), null));
                para.setLength(0);
                // This is reached with a non-blank line only for a markdown heading. The number of
                // hashes is the level, so "## Setup" becomes a level-2 section.
                if (!line.isBlank()) ret.add(Node.section(m.group(2).strip(), m.group(1).length(), null));
            } else {
                // Lines of one paragraph are stripped and joined with newlines.
                para.append(para.length() > 0 ? "\n" : "").append(line.strip());
            }
        }
        return ret;
    }
}
