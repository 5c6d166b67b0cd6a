/*
 * Stores statistics worksheets as one JSON file per worksheet under the project's
 * statistics/worksheets directory. Every method uses the transaction TransactionContext holds for
 * the current thread, so callers must open a read or write transaction first. Reads set projectKey
 * and id from the arguments rather than from the file, and listings read every file in the
 * directory. saveWorksheet assigns an id to a new worksheet before writing it.
 */
package com.daltetra.dip.eda.worksheets;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.eda.worksheets.models.Worksheet;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;

/**
 * The statistics worksheets of projects, stored as
 * {@code config/projects/<KEY>/statistics/worksheets/<id>.json}; read and written in the thread's
 * transaction, with no permission check.
 */
@Service
public class WorksheetsService {
    static DKULogger logger = DKULogger.getLogger("dku.eda.worksheets");

    static String dir(String projectKey) {
        return "projects/" + projectKey + "/statistics/worksheets";
    }

    static String path(String projectKey, String id) {
        return dir(projectKey) + "/" + id + ".json";
    }

    /** The worksheets on the dataset (by its smart name in the project). */
    public List<Worksheet> listWorksheets(String projectKey, String datasetSmartName) {
        // Every worksheet of the project is read to compare its dataset; a file that cannot be
        // read throws NotFoundException from getWorksheet and fails the whole listing.
        AnyLoc loc = AnyLoc.resolveSmart(projectKey, datasetSmartName);
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).stream()
                .map(id -> getWorksheet(projectKey, id)).filter(w -> w.getDatasetLoc().equals(loc)).collect(Collectors.toList());
    }

    /** 404 if the project has no such worksheet. */
    public Worksheet getWorksheet(String projectKey, String id) {
        // An id containing "/" or ".." is treated as absent and gets the same not-found error as a
        // missing file.
        Worksheet w = id.contains("/") || id.contains("..") ? null : TransactionContext.retrieve().readObjectUnsafe(path(projectKey, id), Worksheet.class);
        if (w == null) throw new NotFoundException("Statistics worksheet does not exist: " + projectKey + "." + id);
        // Set from the arguments, so values stored in the file never decide the worksheet's key or
        // id.
        w.projectKey = projectKey;
        w.id = id;
        return w;
    }

    /** Writes the worksheet in the thread's write transaction; a worksheet with no id gets a new one. */
    public Worksheet saveWorksheet(AuthCtx authCtx, Worksheet worksheet) {
        RWTransaction t = TransactionContext.retrieveWrite();
        // Draws 7-character ids until one has no file yet; an id that is already set is kept, and
        // writing with it replaces any existing worksheet of that id.
        while (worksheet.id == null || worksheet.id.isEmpty()) {
            String id = SecretKeyGenerator.generate(7);
            if (!t.exists(path(worksheet.projectKey, id))) worksheet.id = id;
        }
        // Checked after id assignment, so caller-given ids face the same rule as in getWorksheet.
        if (worksheet.id.contains("/") || worksheet.id.contains("..")) throw new IllegalArgumentException("Invalid statistics worksheet id: " + worksheet.id);
        t.writeObject(path(worksheet.projectKey, worksheet.id), worksheet);
        logger.info("Saved worksheet " + worksheet.getFullId() + " for " + authCtx.getAssociatedDSSUserOrIdentifier());
        return worksheet;
    }

    public void delete(TaggableObjectRef ref) {
        TransactionContext.retrieveWrite().delete(path(ref.projectKey, ref.id));
    }

    /** The worksheet, or null if the project has none of this id. */
    public Worksheet getWorksheetOrNull(String projectKey, String id) {
        // Existence is checked first, so a missing file gives null instead of NotFoundException; a
        // file that exists but reads as null still throws.
        if (id == null || !TransactionContext.retrieve().exists(path(projectKey, id))) return null;
        return getWorksheet(projectKey, id);
    }

    /** All the worksheets of the project, on any dataset. */
    public List<Worksheet> listUnsafe(String projectKey) {
        // Unlike listWorksheets, ids whose file is gone by the time it is read are skipped instead
        // of failing the listing.
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).stream()
                .map(id -> getWorksheetOrNull(projectKey, id)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public int approximateCount(String projectKey) {
        // Counts files without reading or filtering them, so worksheets on every dataset are
        // included.
        return TransactionContext.retrieve().listJsonNames(dir(projectKey)).size();
    }
}
