/*
 * Fills in missing custom field values on projects and API services with the defaults that the
 * instance file lists per object type. Each method reads and parses the file in the thread's
 * transaction, or in a read begun just for it. It then works on the parsed copy outside that
 * transaction. Defaults only fill gaps: values the object already has are kept.
 */
package com.daltetra.dip.cuspol;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.lambda.model.studioconfig.LambdaService;
import com.google.gson.JsonElement;

/**
 * The custom fields that the instance defines on objects, stored in {@code config/custom-fields.json}
 * as, per object type, the fields and their default values.
 */
@Service
public class CustomFieldsService {
    static final String FILE = "custom-fields.json";

    @Autowired private TransactionService transactionService;

    static class CustomFieldsFile {
        List<CustomField> project = new ArrayList<>();
        List<CustomField> lambdaService = new ArrayList<>();
    }

    static class CustomField {
        String name;
        JsonElement defaultValue;
    }

    /** Gives the project the default value of each project custom field it has no value for. */
    public void enrichWithDefaultCustomFieldsForTaggableObject(SerializedProject project) {
        CustomFieldsFile f;
        // Joins the thread's transaction or begins a read one; the try closes it as soon as the
        // file is parsed.
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            f = TransactionContext.retrieve().readObjectUnsafe(FILE, CustomFieldsFile.class);
        }
        // No file, or no project section in it, leaves the project untouched.
        if (f == null || f.project == null) return;
        // Creates the map so defaults can be put into a project that had no custom fields at all.
        if (project.customFields == null) project.customFields = new java.util.LinkedHashMap<>();
        for (CustomField cf : f.project) {
            // Fields with no name, no default or a JSON null default are skipped.
            if (cf.name != null && cf.defaultValue != null && !cf.defaultValue.isJsonNull()) {
                // putIfAbsent keeps any existing value but replaces a key mapped to Java null;
                // deepCopy gives the project its own tree, so later edits do not reach the parsed
                // default. Example: default owner "x" and a project holding owner "y" leaves "y".
                project.customFields.putIfAbsent(cf.name, cf.defaultValue.deepCopy());
            }
        }
    }

    /** Gives the API service the default value of each API service custom field it has no value for. */
    public void enrichWithDefaultCustomFieldsForTaggableObject(LambdaService service) {
        CustomFieldsFile f;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            f = TransactionContext.retrieve().readObjectUnsafe(FILE, CustomFieldsFile.class);
        }
        // service.customFields is not created here, so it must already be non-null.
        if (f == null || f.lambdaService == null) return;
        for (CustomField cf : f.lambdaService) {
            if (cf.name != null && cf.defaultValue != null && !cf.defaultValue.isJsonNull()) {
                service.customFields.putIfAbsent(cf.name, cf.defaultValue.deepCopy());
            }
        }
    }
}
