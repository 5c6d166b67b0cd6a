/*
 * Renders an object to a PDF or PNG through an outside program. A subclass's enrich checks access
 * and builds the HTML, and its getFormat gives the type and the page size. exportAndWait then
 * writes the HTML, runs the renderer and checks what it produced. Each export works in a directory
 * of its own, named by project key and export id. That directory stays after rendering until clean
 * is called with the same two values. esc and startPage help subclasses build the HTML.
 */
package com.daltetra.dip.graphicsexport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.graphicsexport.model.BaseExport;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Exports an object as a file: describes it as HTML, then has the renderer (the command of the
 * general setting graphicsExportsRendererCommand) turn that into a PDF or an image, in
 * {@code graphics-exports/<KEY>/<exportId>/} of the data directory until the export is cleaned.
 */
public abstract class BaseExportService<T extends BaseExport, F extends ExportFormat, E extends EnrichedExport> {
    static DKULogger logger = DKULogger.getLogger("dku.graphicsexport");
    /**
     * A renderer run longer than this is killed and fails the export.
     */
    private static final long RENDER_TIMEOUT_SECONDS = 300;

    @Autowired private TransactionService transactionService;
    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /** Checks that the caller may export the object, and describes it; runs in a read transaction. */
    protected abstract E enrich(AuthCtx authCtx, T export) throws Exception;

    protected abstract F getFormat(T export);

    /** Makes the export's file, waiting for the renderer. */
    public E exportAndWait(AuthCtx authCtx, T export) throws Exception {
        E enriched;
        String command;
        // enrich and the setting read share one read transaction; the renderer runs after it
        // closes, so a long render holds no transaction.
        try (Transaction t = transactionService.beginRead()) {
            enriched = enrich(authCtx, export);
            command = generalSettingsDAO.read().graphicsExportsRendererCommand;
        }
        // Checked after enrich, so an access failure is reported before a missing renderer.
        if (StringUtils.isBlank(command)) {
            throw new IllegalStateException("No renderer is set up for graphics exports (general setting graphicsExportsRendererCommand)");
        }
        F format = getFormat(export);
        File dir = getExportDir(export.projectKey, export.exportId);
        Files.createDirectories(dir.toPath());
        File content = new File(dir, "content.html");
        Files.writeString(content.toPath(), enriched.html);
        // Characters other than letters, digits, space, dot, underscore and hyphen become
        // underscores, e.g. the title "Q3/Q4 report: draft" gives "Q3_Q4 report_ draft".
        String name = enriched.title.replaceAll("[^\\p{L}\\p{N} ._-]", "_").trim();
        // The name is cut to 100 characters, a name left blank falls back to "export", and then
        // the type's extension is added, as in "export.pdf".
        File out = new File(dir, StringUtils.defaultIfBlank(StringUtils.left(name, 100), "export") + "." + format.fileType.extension);
        File log = new File(dir, "render.log");
        // The setting is split on whitespace, so "render --quiet" gives two words; after them the
        // renderer gets the HTML path, the output path, PDF or PNG, the width and the height.
        List<String> cmd = new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
        cmd.addAll(List.of(content.getAbsolutePath(), out.getAbsolutePath(), format.fileType.name(),
                String.valueOf(format.width), String.valueOf(format.height)));
        logger.info("Rendering export " + export.exportId + " of " + export.projectKey + ": " + cmd);
        // Standard output and error both go to render.log, which replaces any earlier log in the
        // directory.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
        // On timeout the process is killed and the directory is left in place for clean.
        if (!p.waitFor(RENDER_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new IOException("The renderer did not finish within " + RENDER_TIMEOUT_SECONDS + "s");
        }
        // A zero exit code without the output file also fails; the message carries the last 2000
        // characters of the log.
        if (p.exitValue() != 0 || !out.isFile()) {
            throw new IOException("The renderer failed (exit code " + p.exitValue() + "): " + StringUtils.right(Files.readString(log.toPath()), 2000));
        }
        enriched.exportFile = out;
        return enriched;
    }

    /** Removes the export's files. */
    public void clean(String projectKey, String exportId) {
        // Deletes the whole export directory (content, log and output) without reporting failures.
        FileUtils.deleteQuietly(getExportDir(projectKey, exportId));
    }

    private File getExportDir(String projectKey, String exportId) {
        return ApplicationConfigurator.getFile("graphics-exports", projectKey, exportId);
    }

    /**
     * Null becomes empty before escaping, so "a<b" gives "a&lt;b" and null gives no text.
     */
    protected static String esc(String s) {
        return StringEscapeUtils.escapeHtml(StringUtils.defaultString(s));
    }

    /** An HTML page of that title, whose body starts with the title as a heading. */
    protected static StringBuilder startPage(String title) {
        // The builder is left open: callers append their sections and close it with
        // </body></html>.
        return new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(esc(title)).append("</title></head><body>\n<h1>")
                .append(esc(title)).append("</h1>\n");
    }
}
