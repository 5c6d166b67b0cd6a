/*
 * Builds a .docx for a project from a Word template with Apache POI. generateDocument reads the
 * project, its datasets and its flow graph in one read transaction, and turns them into
 * placeholder values and two tables. It then writes the filled copy under a random export id,
 * which getFdgFile later uses to find the file. The template comes from getDefaultTemplate, which
 * copies the bundled one to the data directory on first use, or from getTemplate, which resolves a
 * path in a managed folder. fillDocument applies the same table-then-placeholder steps to tables
 * and values given by a caller.
 */
package com.daltetra.dip.graphicsexport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.xwpf.usermodel.IBody;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFFooter;
import org.apache.poi.xwpf.usermodel.XWPFHeader;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableCell;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.FlowGraph;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

/**
 * Documents a project's flow in a .docx file made from a Word template: the template's placeholders
 * ({@code {{project.name}}}, ...) are filled, and a paragraph holding only {@code {{flow.datasets}}} or
 * {@code {{flow.recipes}}} becomes a table of the flow's datasets or recipes. Generated files are kept
 * under {@code flow-documentations/} of the data directory, by export id.
 */
@Service
public class FlowDocumentGenerationService {
    static DKULogger logger = DKULogger.getLogger("dku.graphicsexport.flowdoc");

    private static final String DEFAULT_TEMPLATE = "/graphicsexport/flow-documentation-template.docx";
    private static final String DATASETS = "{{flow.datasets}}";
    private static final String RECIPES = "{{flow.recipes}}";

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private ManagedFolderDAO managedFolderDAO;

    /**
     * What generateDocument returns: the id that getFdgFile takes, and the file's name, which is
     * the id plus ".docx".
     */
    public static class FlowDocumentGenerationResult {
        public String exportId;
        public String fileName;
    }

    /** The template shipped with the program, copied once under the data directory. */
    public synchronized File getDefaultTemplate() throws IOException {
        File f = ApplicationConfigurator.getFile("flow-documentations", "templates", "default.docx");
        if (!f.exists()) {
            Files.createDirectories(f.getParentFile().toPath());
            try (InputStream in = FlowDocumentGenerationService.class.getResourceAsStream(DEFAULT_TEMPLATE)) {
                Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return f;
    }

    /** The template at the path in a managed folder of the project (a folder of a Filesystem connection). */
    public File getTemplate(boolean checkFolderPermission, String projectKey, String folderId, String path, AuthCtx authCtx)
            throws DKUSecurityException, IOException {
        try (Transaction t = transactionService.beginRead()) {
            // With checkFolderPermission false, no project privilege is checked here.
            if (checkFolderPermission) projectsService.checkPerm(authCtx, projectKey, ProjectLevelPrivilegeType.READ_CONF);
            ManagedFolder mf = managedFolderDAO.getMandatoryUnsafe(projectKey, folderId);
            File f;
            // The handler is needed only to resolve the path; it is closed before the file is
            // checked and returned.
            try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
                f = h.resolve(path);
            }
            // A directory and a missing path both count as no template.
            if (!f.isFile()) throw new NotFoundException("No template at " + path + " in folder " + folderId);
            return f;
        }
    }

    public FlowDocumentGenerationResult generateDocument(AuthCtx authCtx, String projectKey, InputStream template) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        List<List<String>> datasets = new ArrayList<>();
        List<List<String>> recipes = new ArrayList<>();
        // All project data is read inside this transaction; the document is built and written
        // after it closes.
        try (Transaction t = transactionService.beginRead()) {
            SerializedProject p = projectsService.getMandatoryUnsafe(projectKey);
            values.put("{{project.key}}", projectKey);
            // A blank project name falls back to the key; a missing owner or description gives no
            // text.
            values.put("{{project.name}}", StringUtils.defaultIfBlank(p.name, projectKey));
            values.put("{{project.owner}}", StringUtils.defaultString(p.owner));
            values.put("{{project.description}}", StringUtils.defaultString(p.description));
            // Instant.toString gives an ISO-8601 UTC time.
            values.put("{{generation.date}}", Instant.now().toString());
            values.put("{{generation.user}}", authCtx.getAssociatedDSSUserOrIdentifier());
            // The first row of each table is its header, which replaceByTable makes bold.
            datasets.add(List.of("Dataset", "Type", "Columns"));
            for (SerializedDataset sd : datasetsDAO.listUnsafe(projectKey)) {
                Schema s = sd.getSchema();
                // A dataset without a schema gets no columns; otherwise two columns give e.g. "id
                // (int), name (string)".
                String columns = s == null ? "" : s.columns.stream().map(c -> c.name + " (" + c.type + ")").collect(Collectors.joining(", "));
                datasets.add(List.of(sd.name, StringUtils.defaultString(sd.type), columns));
            }
            FlowGraph graph = flowGraphService.getProjectGraphUnsafe(projectKey);
            recipes.add(List.of("Recipe", "Type", "Inputs", "Outputs"));
            for (FlowRecipe fr : graph.recipes) {
                SerializedRecipe r = fr.getModel();
                recipes.add(List.of(r.name, StringUtils.defaultString(r.type),
                        r.getFlatInputs().stream().map(i -> i.ref).collect(Collectors.joining(", ")),
                        r.getFlatOutputs().stream().map(o -> o.ref).collect(Collectors.joining(", "))));
            }
        }
        // Minus the header row: three datasets make four rows and the count "3".
        values.put("{{flow.datasetsCount}}", String.valueOf(datasets.size() - 1));
        values.put("{{flow.recipesCount}}", String.valueOf(recipes.size() - 1));

        FlowDocumentGenerationResult ret = new FlowDocumentGenerationResult();
        // 24 random letters and digits, which getFdgFile's check accepts.
        ret.exportId = RandomStringUtils.randomAlphanumeric(24);
        ret.fileName = ret.exportId + ".docx";
        File out = ApplicationConfigurator.getFile("flow-documentations", ret.fileName);
        Files.createDirectories(out.getParentFile().toPath());
        // Both the document and the output stream are closed when done, even on failure.
        try (XWPFDocument doc = new XWPFDocument(template); OutputStream os = Files.newOutputStream(out.toPath())) {
            // The loop walks a copy because replaceByTable removes paragraphs from the document's
            // own list. Only top-level body paragraphs whose whole trimmed text is the placeholder
            // become tables.
            for (XWPFParagraph para : new ArrayList<>(doc.getParagraphs())) {
                String text = para.getText().trim();
                if (text.equals(DATASETS)) replaceByTable(doc, para, datasets);
                else if (text.equals(RECIPES)) replaceByTable(doc, para, recipes);
            }
            // Tables go in before values are filled, so placeholders inside their cells are filled
            // too; headers and footers are filled but never get tables.
            fill(doc, values);
            for (XWPFHeader h : doc.getHeaderList()) fill(h, values);
            for (XWPFFooter f : doc.getFooterList()) fill(f, values);
            doc.write(os);
        }
        logger.info("Generated flow documentation of " + projectKey + " as " + out);
        return ret;
    }

    /** The generated file, or null when there is none with this id. */
    public File getFdgFile(String exportId) {
        // Only ids of letters and digits, as generateDocument makes them, are looked up, so the
        // name maps to one file directly in flow-documentations.
        if (exportId == null || !exportId.matches("[A-Za-z0-9]+")) return null;
        File f = ApplicationConfigurator.getFile("flow-documentations", exportId + ".docx");
        return f.isFile() ? f : null;
    }

    /**
     * Fills the document: each paragraph holding only a key of {@code tables} becomes that table (its first row a
     * header), then the placeholders of the body, headers and footers are replaced by their values.
     */
    public static void fillDocument(XWPFDocument doc, Map<String, String> values, Map<String, List<List<String>>> tables) {
        // Walks a copy for the same reason as generateDocument; a paragraph's whole trimmed text
        // must equal a key.
        for (XWPFParagraph para : new ArrayList<>(doc.getParagraphs())) {
            List<List<String>> rows = tables.get(para.getText().trim());
            if (rows != null) replaceByTable(doc, para, rows);
        }
        fill(doc, values);
        for (XWPFHeader h : doc.getHeaderList()) fill(h, values);
        for (XWPFFooter f : doc.getFooterList()) fill(f, values);
    }

    private static void replaceByTable(XWPFDocument doc, XWPFParagraph para, List<List<String>> rows) {
        // The table is inserted at the paragraph's position; the paragraph itself is removed only
        // after the table is filled.
        XWPFTable table = doc.insertNewTbl(para.getCTP().newCursor());
        for (int i = 0; i < rows.size(); i++) {
            // Reuses any row or cell the new table already has and creates the rest, so table row
            // i holds rows.get(i) cell by cell; each value goes in a new run of the cell's first
            // paragraph, bold in row 0.
            XWPFTableRow row = table.getRow(i) != null ? table.getRow(i) : table.createRow();
            for (int j = 0; j < rows.get(i).size(); j++) {
                XWPFTableCell cell = row.getCell(j) != null ? row.getCell(j) : row.addNewTableCell();
                XWPFRun run = cell.getParagraphs().get(0).createRun();
                run.setText(rows.get(i).get(j));
                run.setBold(i == 0);
            }
        }
        doc.removeBodyElement(doc.getPosOfParagraph(para));
    }

    /** Replaces the placeholders in every paragraph of the body, tables included. */
    private static void fill(IBody body, Map<String, String> values) {
        // Table cells are bodies too, so this recursion also reaches tables nested in cells.
        for (XWPFParagraph para : body.getParagraphs()) fill(para, values);
        for (XWPFTable table : body.getTables()) {
            for (XWPFTableRow row : table.getRows()) {
                for (XWPFTableCell cell : row.getTableCells()) fill(cell, values);
            }
        }
    }

    /** A placeholder may be cut across runs: the filled text goes in the first run, the others are dropped. */
    private static void fill(XWPFParagraph para, Map<String, String> values) {
        String text = para.getText();
        // Paragraphs without "{{" are left alone, with their runs and formatting untouched.
        if (!text.contains("{{")) return;
        String filled = text;
        // Values are applied one after another in the map's insertion order, each on the text left
        // by the previous one.
        for (Map.Entry<String, String> e : values.entrySet()) filled = filled.replace(e.getKey(), e.getValue());
        // When no known placeholder was found the runs stay as they were, so unknown placeholders
        // keep their formatting.
        if (filled.equals(text) || para.getRuns().isEmpty()) return;
        // Runs are removed from the last one down so the indexes still to remove do not shift; the
        // filled paragraph then takes the first run's formatting.
        for (int i = para.getRuns().size() - 1; i > 0; i--) para.removeRun(i);
        para.getRuns().get(0).setText(filled, 0);
    }
}
