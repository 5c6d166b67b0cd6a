package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.PublicAPIDocExtractorControllerTest.folder;
import static com.daltetra.dip.server.api.PublicAPIDocExtractorControllerTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.google.gson.JsonObject;

class PublicAPIDocumentTemplatingControllerTest {
    static final String R = "/publicapi/projects/DOCX/document-templating/actions/render-template";
    static final String F = "/publicapi/projects/DOCX/managedfolders/";
    static final String BODY = "{\"templateManagedFolderId\":\"%s\",\"templatePath\":\"%s\",\"data\":{\"customer\":{\"name\":\"Ann\"},"
            + "\"items\":[\"tea\",\"cake\"],\"orders\":[{\"id\":1,\"total\":12.5},{\"id\":2,\"total\":3}]}}";

    @BeforeAll
    static void start() throws Exception {
        PublicAPIDocExtractorControllerTest.start();
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            doc.createParagraph().createRun().setText("Dear {{customer.name}}, you bought {{items}}.");
            doc.createParagraph().createRun().setText("{{orders}}");
            doc.write(out);
            BackendHarness.callMultipart(F + folder + "/contents/letter.docx", adminKey(), "letter.docx", out.toByteArray());
        }
    }

    @Test
    void rendersADocxTemplate() throws Exception {
        JsonObject r = ok(call("POST", R, PublicAPIDocExtractorControllerTest.readerKey,
                String.format(BODY, folder, "letter.docx"))).json();
        assertTrue(r.get("ok").getAsBoolean(), r.toString());
        assertEquals("letter.docx", r.get("fileName").getAsString());
        try (XWPFDocument doc = new XWPFDocument(new ByteArrayInputStream(Base64.getDecoder().decode(r.get("data").getAsString())))) {
            assertEquals("Dear Ann, you bought tea, cake.", doc.getParagraphs().get(0).getText());
            XWPFTable t = doc.getTables().get(0);
            assertEquals("id", t.getRow(0).getCell(0).getText());
            assertEquals("12.5", t.getRow(1).getCell(1).getText());
            assertEquals(3, t.getNumberOfRows());
        }
    }

    @Test
    void rules() throws Exception {
        // Not a docx: the error object
        JsonObject txt = ok(call("POST", R, adminKey(), String.format(BODY, folder, "letter.txt"))).json();
        assertFalse(txt.get("ok").getAsBoolean());
        assertTrue(txt.getAsJsonObject("error").get("message").getAsString().startsWith("Unsupported template format"), txt.toString());
        // No right on the project
        assertEquals(403, call("POST", R, PublicAPIDocExtractorControllerTest.outsiderKey, String.format(BODY, folder, "letter.docx")).status());
    }
}
