/*
 * Input for document templating: the template's location and the JSON values to fill it with.
 */
package com.daltetra.dip.documenttemplating;

import com.google.gson.JsonObject;

/**
 * A .docx template, in a managed folder of the project, and the values to fill it with: a
 * placeholder {@code {{a.b}}} stands for {@code data.a.b}, and a paragraph holding only
 * {@code {{rows}}}, where {@code rows} is a list of objects, becomes a table of them.
 */
public class DocumentTemplatingInput {
    public String templateManagedFolderId;
    public String templatePath;
    public JsonObject data = new JsonObject();
}
