/*
 * Fills a .docx template from a managed folder with JSON data and returns the result in base64.
 * `render` checks the input, looks up the folder in a read transaction, and flattens the data into
 * placeholder texts and tables with `flatten`, `rows` and `text`. It then streams the template
 * into POI and lets `FlowDocumentGenerationService.fillDocument` replace the placeholders.
 */
package com.daltetra.dip.documenttemplating;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.files.MimeTypeUtils;
import com.daltetra.dip.graphicsexport.FlowDocumentGenerationService;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Renders .docx templates with POI, filling them as the flow documentation does.
 */
@Service
public class DocumentTemplatingService {
    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;

    public DocumentTemplatingOutput render(AuthCtx authCtx, String projectKey, DocumentTemplatingInput input) throws Exception {
        // Fails before any lookup when the input, the folder id or the path is missing or blank.
        if (input == null || StringUtils.isBlank(input.templateManagedFolderId) || StringUtils.isBlank(input.templatePath)) {
            throw new IllegalArgumentException("The template's managed folder and path are required");
        }
        // Matches the extension regardless of case, so "Report.DOCX" is accepted.
        if (!input.templatePath.toLowerCase().endsWith(".docx")) {
            throw new IllegalArgumentException("Unsupported template format, templates are .docx files: " + input.templatePath);
        }
        ManagedFolder mf;
        // The transaction covers only the folder lookup. Reading the file afterwards happens
        // through the handler, outside it.
        try (Transaction t = transactionService.beginRead()) {
            mf = managedFolderDAO.getMandatoryUnsafe(projectKey, input.templateManagedFolderId);
        }
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, List<List<String>>> tables = new LinkedHashMap<>();
        // Null data is treated as an empty object, so placeholders simply get no values.
        flatten("", input.data == null ? new JsonObject() : input.data, values, tables);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Resources are closed in reverse order (document, stream, handler) once the filled
        // document has been written to memory.
        try (ManagedFolderHandler h = mf.buildHandler(authCtx);
             InputStream in = h.getInputStream(input.templatePath).rawStream();
             XWPFDocument doc = new XWPFDocument(in)) {
            FlowDocumentGenerationService.fillDocument(doc, values, tables);
            doc.write(out);
        }
        DocumentTemplatingOutput ret = new DocumentTemplatingOutput();
        // The output keeps the template's file name, without its folder.
        ret.fileName = new File(input.templatePath).getName();
        ret.mimeType = MimeTypeUtils.fromExtension("docx").mimeType;
        ret.data = Base64.getEncoder().encodeToString(out.toByteArray());
        return ret;
    }

    /** The placeholders of the values: texts, lists of texts joined by commas, and tables for lists of objects. */
    private static void flatten(String prefix, JsonObject o, Map<String, String> values, Map<String, List<List<String>>> tables) {
        // For example, {"a":{"b":1},"tags":["x","y"],"rows":[{"n":1}]} gives "{{a.b}}" = "1",
        // "{{tags}}" = "x, y" and a table under "{{rows}}".
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            String key = prefix + e.getKey();
            JsonElement v = e.getValue();
            // Nested objects add their key and a dot to the prefix, so deeper values get dotted
            // placeholders.
            if (v.isJsonObject()) {
                flatten(key + ".", v.getAsJsonObject(), values, tables);
            } else if (v.isJsonArray() && !v.getAsJsonArray().isEmpty() && v.getAsJsonArray().get(0).isJsonObject()) {
                tables.put("{{" + key + "}}", rows(v.getAsJsonArray()));
            } else if (v.isJsonArray()) {
                List<String> items = new ArrayList<>();
                v.getAsJsonArray().forEach(i -> items.add(text(i)));
                values.put("{{" + key + "}}", String.join(", ", items));
            } else {
                values.put("{{" + key + "}}", text(v));
            }
        }
    }

    /** A header of the first object's keys, then a row an object. */
    private static List<List<String>> rows(JsonArray objects) {
        // Columns come from the first object's keys only. Keys that appear only in later objects
        // are dropped.
        List<String> header = new ArrayList<>(objects.get(0).getAsJsonObject().keySet());
        List<List<String>> rows = new ArrayList<>();
        rows.add(header);
        for (JsonElement o : objects) {
            List<String> row = new ArrayList<>();
            // A missing key gives an empty cell. A non-object element gives a row of empty cells.
            for (String k : header) row.add(o.isJsonObject() && o.getAsJsonObject().has(k) ? text(o.getAsJsonObject().get(k)) : "");
            rows.add(row);
        }
        return rows;
    }

    private static String text(JsonElement v) {
        // JSON null and a missing value give "". Primitives give their plain string, so the string
        // "x" comes out without quotes. Objects and arrays give their JSON text.
        return v == null || v.isJsonNull() ? "" : v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }
}
