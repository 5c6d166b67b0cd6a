/*
 * Copies every file of one managed folder into another as a background future and reports how many
 * files and bytes were copied. startCopy_NT refuses identical ids and hands FutureService a thread
 * whose compute resolves both ids and calls copy. copy loads both folders in a read transaction
 * and opens a handler on each as the caller. It clears the target unless appending, then streams
 * each listed source file to the same item path in the target. The future's payload names the
 * target folder.
 */
package com.daltetra.dip.managedfolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.FSItem;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * Copies the files of one managed folder into another, in the background. OVERWRITE first empties
 * the target; APPEND keeps its files, those of the same path being replaced.
 */
public class ManagedFolderCopier {
    @Autowired private FutureService futureService;
    @Autowired private TransactionService transactionService;
    @Autowired private ManagedFolderDAO managedFolderDAO;

    public ManagedFolderCopier() {
        // Instances are made with new rather than by Spring, so the three services are injected
        // here; without this call they would be null when copy runs.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The counts add up as files are written; bytes come from the sizes the source listing
     * recorded, not from the bytes actually streamed.
     */
    public static class CopyResult {
        public long files;
        public long bytes;
    }

    /** No permission check; the folders are given by full id ({@code KEY.id}). Answers the copy's future at once. */
    public FutureResponse<CopyResult> startCopy_NT(DSSAuthCtx caller, String sourceFullId, String targetFullId, Output.WriteMode writeMode) throws InterruptedException {
        // Copying a folder onto itself in OVERWRITE mode would clear the source before copy lists
        // it, leaving nothing to copy.
        if (sourceFullId.equals(targetFullId)) throw ErrorContext.iaef("Cannot copy folder %s into itself", sourceFullId);
        return futureService.runFuture(new SimpleFutureThread<CopyResult>(caller) {
            @Override
            protected CopyResult compute() throws Exception {
                // The caller's context is passed on, so both handlers are built with its rights on
                // the two connections.
                return copy(caller, AnyLoc.resolveSmart(null, sourceFullId), AnyLoc.resolveSmart(null, targetFullId), writeMode);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload payload = FuturePayload.newSimple("copyManagedFolder", "Copy " + sourceFullId + " to " + targetFullId);
                AnyLoc target = AnyLoc.resolveSmart(null, targetFullId);
                // The target's local id is used both as its id and as its display name in the
                // payload.
                payload.targets.add(new FuturePayload.FuturePayloadTarget(target.projectKey, target.localId, target.localId, "MANAGED_FOLDER"));
                return payload;
            }
        }, 0, new TypeToken<FutureResponse<CopyResult>>() {});
    }

    private CopyResult copy(DSSAuthCtx authCtx, AnyLoc sourceLoc, AnyLoc targetLoc, Output.WriteMode writeMode) throws Exception {
        ManagedFolder source;
        ManagedFolder target;
        // Only the two loads run in the transaction, which ends before any file is touched.
        try (Transaction t = transactionService.beginRead()) {
            source = managedFolderDAO.getMandatoryUnsafe(sourceLoc.projectKey, sourceLoc.localId);
            target = managedFolderDAO.getMandatoryUnsafe(targetLoc.projectKey, targetLoc.localId);
        }
        CopyResult ret = new CopyResult();
        try (ManagedFolderHandler in = source.buildHandler(authCtx); ManagedFolderHandler out = target.buildHandler(authCtx)) {
            // Every mode other than APPEND clears the target first, OVERWRITE among them.
            if (writeMode != Output.WriteMode.APPEND) out.clear();
            // A null sub-folder lists the whole source, sorted by path. The slash-prefixed item
            // paths are stripped again by write, so each file lands at the same relative path in
            // the target.
            for (FSItem item : in.listItems(null).items) {
                File f = in.resolve(item.path);
                try (InputStream is = Files.newInputStream(f.toPath())) {
                    // overwrite is true, so an APPEND copy replaces a target file of the same path
                    // instead of failing on it.
                    out.write(item.path, is, true);
                }
                ret.files++;
                ret.bytes += item.size;
            }
        }
        return ret;
    }
}
