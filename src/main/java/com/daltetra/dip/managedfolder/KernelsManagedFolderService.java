/*
 * Serves file operations on managed folders to API and user-code callers, through a
 * ManagedFolderHandler built for each operation and closed afterwards. Download, upload and delete
 * look the folder up in a read transaction of their own, while list runs in the caller's. Deletion
 * checks every path synchronously, then removes the items in a background future that builds a
 * fresh handler.
 */
package com.daltetra.dip.managedfolder;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.FSItem;
import com.daltetra.dip.managedfolder.ManagedFolderHandler.ManagedFolderListing;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.google.gson.reflect.TypeToken;

/**
 * The files of managed folders, as the API and the code of users reach them: listing, download,
 * upload and delete. No permission check: callers check project privileges first.
 */
@Service
public class KernelsManagedFolderService {
    static DKULogger logger = DKULogger.getLogger("dku.managedfolders.files");

    @Autowired private ManagedFolderDAO managedFolderDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;

    /** The folders of the project, in the thread's transaction. */
    public List<ManagedFolder> list(String projectKey) {
        return managedFolderDAO.list(projectKey);
    }

    private ManagedFolder get(String projectKey, String id) {
        // Opens its own read transaction, closed as soon as the folder definition is read, so the
        // file operations that follow run outside any transaction.
        try (Transaction t = transactionService.beginRead()) {
            return managedFolderDAO.getMandatoryUnsafe(projectKey, id);
        }
    }

    /** The files of the partition (NP or ALL: of the whole folder), with the sub-folders too if asked. */
    public ManagedFolderListing handleListFSRequest_NT(AuthCtx authCtx, ManagedFolder mf, Partition partition, boolean withDirectories) throws Exception {
        // Otherwise the partition values joined by slashes form the listing prefix: values eu and
        // fr list under eu/fr.
        boolean whole = MetricsComputationService.NP.equals(partition.id()) || MetricsComputationService.ALL.equals(partition.id());
        try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
            ManagedFolderListing ret = h.listItems(whole ? null : String.join("/", partition.values()));
            if (withDirectories) {
                List<FSItem> dirs = new ArrayList<>();
                for (FSItem i : ret.items) {
                    // Walks up from each file's parent to the root, excluding the root itself: a
                    // file a/b/c.txt yields a/b and then a.
                    for (File d = h.resolve(i.path).getParentFile(); !d.equals(h.getRoot()); d = d.getParentFile()) {
                        FSItem di = h.describe(d);
                        // Each directory is added once, compared by path, even though many files
                        // share it.
                        if (dirs.stream().noneMatch(o -> o.path.equals(di.path))) dirs.add(di);
                    }
                }
                // Directory entries are appended after all the file entries.
                ret.items.addAll(dirs);
            }
            return ret;
        }
    }

    /** Streams the file into the response; 404 when there is no such file. */
    public void handleDownloadRequest_NT(String projectKey, String id, String path, HttpServletResponse resp, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = get(projectKey, id);
        try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
            File f = h.resolve(path);
            // A directory at the path is reported as not found too.
            if (!f.isFile()) throw new NotFoundException("No file " + path + " in managed folder " + mf.getFullId());
            resp.setContentType("application/octet-stream");
            // The length is taken from the file before copying, so the response announces the size
            // at that moment.
            resp.setContentLengthLong(f.length());
            // Double quotes are removed from the name so they cannot end the quoted filename value
            // early.
            resp.setHeader("Content-Disposition", "attachment; filename=\"" + f.getName().replace("\"", "") + "\"");
            Files.copy(f.toPath(), resp.getOutputStream());
        }
    }

    /** Writes the stream as the file of the path; an existing one is replaced only with {@code overwrite}. */
    public FSItem handleUploadRequest_NT(String projectKey, String id, InputStream in, String path, boolean overwrite, AuthCtx authCtx) throws Exception {
        ManagedFolder mf = get(projectKey, id);
        // The caller's input stream is closed here as well, whether or not the write succeeds.
        try (ManagedFolderHandler h = mf.buildHandler(authCtx); InputStream is = in) {
            FSItem ret = h.write(path, is, overwrite);
            logger.info("Uploaded " + ret.path + " (" + ret.size + " bytes) into managed folder " + mf.getFullId());
            return ret;
        }
    }

    /** What a deletion removed. */
    public static class FSDeleteResult {
        public List<String> deleted = new ArrayList<>();
    }

    /**
     * Deletes the files or sub-folders in the background. The paths are checked at once: each must
     * be in the folder, not be its root, and exist.
     */
    public FutureResponse<FSDeleteResult> handleDeleteItemsRequest(String projectKey, String id, String[] paths, AuthCtx authCtx) throws Exception {
        // Validation happens before the future starts, so one bad path fails the request and
        // nothing is deleted.
        ManagedFolder mf = get(projectKey, id);
        List<File> files = new ArrayList<>();
        // This handler is closed before the future runs, which is why compute builds its own.
        try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
            for (String path : paths) {
                File f = h.resolve(path);
                if (f.equals(h.getRoot())) throw ErrorContext.iae("The root of the folder cannot be deleted as an item");
                if (!f.exists()) throw new NotFoundException("No item " + path + " in managed folder " + mf.getFullId());
                files.add(f);
            }
        }
        return futureService.runFuture(new SimpleFutureThread<FSDeleteResult>(authCtx) {
            @Override
            protected FSDeleteResult compute() throws Exception {
                FSDeleteResult ret = new FSDeleteResult();
                try (ManagedFolderHandler h = mf.buildHandler(authCtx)) {
                    for (File f : files) {
                        // Each path is recorded before its item is deleted. A failure on one item
                        // stops the loop, with the earlier items already gone.
                        ret.deleted.add(h.describe(f).path);
                        h.delete(f);
                    }
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                // Tags the job with the folder as its target.
                FuturePayload p = FuturePayload.newSimple("delete_folder_items", "Delete items of " + mf.getFullId());
                p.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, id, mf.name, "MANAGED_FOLDER"));
                return p;
            }
        }, 0L, new TypeToken<FutureResponse<FSDeleteResult>>() {});
    }
}
