/*
 * Exposes debug-only endpoints that list, export, import and delete files directly in the
 * application's base data folder, plus one that asks a multi-repository git manager to invalidate
 * its sub-repositories. Every handler calls verifyDebugAccess_NT before touching the filesystem.
 * Import streams a zip from the request body through unzipAsync, which hands small entries to a
 * worker pool and writes large ones on the calling thread. The written paths then go to
 * invalidateConfigCache, which drops cached config for files under "config". Mass delete reuses
 * that cache invalidation for the deleted paths.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.ZipWriteFS;
import com.daltetra.dip.transactions.fs.ifaces.ReadWriteFS;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.git.IGitManager;
import com.daltetra.dip.transactions.git.jgit.MultiRepositoryProjectsGitManager;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class DoomerController {
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService metaAuthService;

    /**
     * Creates directory and any missing ancestors, parents first, appending each directory it
     * actually creates to created. For a/b/c with only a present, it appends a/b and then a/b/c;
     * directories that already exist are not added.
     */
    private static void makeDirectoryRecursiveAndReturnCreated(ReadWriteFS dstFS, RelFile directory, List<RelFile> created) throws IOException {
        // No directory or already existing: nothing to create
        if (directory == null || dstFS.isDirectory(directory)) {
            return;
        }
        // Recursing on the parent first means every ancestor exists before makeDirectory is called
        // at this level.
        makeDirectoryRecursiveAndReturnCreated(dstFS, directory.getParent(), created);
        // The check is repeated after the recursion because another unzip task running in parallel
        // may have created the same directory meanwhile; such a directory is neither recreated nor
        // recorded as created.
        if (!dstFS.isDirectory(directory)) {
            if (!dstFS.makeDirectory(directory)) {
                throw new IOException("Could not create directory " + directory);
            }
            created.add(directory);
        }
    }

    /**
     * Extracts every entry of zis under dstDir and returns the entry paths plus any directories
     * created for them. The list order is not stable because pool tasks append to it concurrently.
     * Reading the zip stays on the calling thread because ZipInputStream is sequential; only the
     * writing is handed to the pool.
     */
    public static List<RelFile> unzipAsync(ZipInputStream zis, ReadWriteFS dstFS, RelFile dstDir, int nThreads) throws IOException, InterruptedException {
        // The pool has nThreads fixed threads and a queue of 2 * nThreads. When the queue is full,
        // CallerRunsPolicy runs the task on the reading thread, which pauses reading. With 4
        // threads this caps waiting file tasks at about 12, each holding its own 2MB buffer.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(nThreads, nThreads,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(2 * nThreads),
                new ThreadPoolExecutor.CallerRunsPolicy());
        // Synchronized because pool tasks append created directories while the reading thread
        // appends entry paths.
        List<RelFile> unzippedFiles = Collections.synchronizedList(new ArrayList<>());
        List<Future<?>> futures = new ArrayList<>();

        try {
            byte[] buffer = new byte[2 * 1024 * 1024]; // 2MB buffer
            ZipEntry entry;

            while ((entry = zis.getNextEntry()) != null) {
                RelFile targetFile = dstDir.appendChildPath(entry.getName());
                // Every entry path is recorded before it is written, so it is part of the result
                // even when its write happens later on the pool.
                unzippedFiles.add(targetFile);

                if (entry.isDirectory()) {
                    // Directory entries only need the directory and its missing ancestors created,
                    // so they are always handed to the pool.
                    futures.add(executor.submit(() -> {
                        try {
                            makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile, unzippedFiles);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }));
                    continue;
                }

                // Copy the first file content into the buffer. If the whole file fits, it is written asynchronously,
                // otherwise it is streamed synchronously
                int pos = 0;
                boolean hasMore = true;
                // Fills the buffer until it is full or the entry ends; read may return fewer bytes
                // than requested, hence the loop.
                while (pos < buffer.length) {
                    int read = zis.read(buffer, pos, buffer.length - pos);
                    if (read == -1) {
                        hasMore = false;
                        break;
                    }
                    pos += read;
                }
                // hasMore is also true for an entry of exactly 2MB, because the end of the entry
                // has not been seen yet. That entry takes the synchronous path, and copyLarge then
                // finds nothing left.
                if (hasMore) {
                    // Large entries are written on the calling thread because their remaining
                    // bytes can only be read from zis, in order, before the next entry is opened.
                    // A full buffer is all valid data, so it is written whole.
                    try (OutputStream os = dstFS.writeStream(targetFile)) {
                        // copy the first part of the file from the buffer and the rest from zis
                        os.write(buffer);
                        IOUtils.copyLarge(zis, os);
                    }
                } else {
                    // Start an async handling of the file. Need to extract variables that may be used in the parent function.
                    byte[] oldBuffer = buffer;
                    int oldPos = pos;
                    // The old array now belongs to the submitted task; reusing it for the next
                    // entry would overwrite bytes that task has not yet written.
                    buffer = new byte[buffer.length]; // re-allocate new buffer

                    futures.add(executor.submit(() -> {
                        try {
                            // Parent directories are created and recorded here, so the write can
                            // use writeStreamNoMkdir.
                            makeDirectoryRecursiveAndReturnCreated(dstFS, targetFile.getParent(), unzippedFiles);
                            try (OutputStream os = dstFS.writeStreamNoMkdir(targetFile)) {
                                os.write(oldBuffer, 0, oldPos);
                            }
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }));
                }
            }
            // shutdown refuses further submissions, then the loop waits for every queued and
            // running task, logging once per day of waiting.
            executor.shutdown();
            while (!executor.awaitTermination(1, TimeUnit.DAYS)) {
                logger.info("Waiting for async unzipper to finish");
            }
            // Task failures only surface here, after all writes have ended. The first failed
            // future in submission order is rethrown as an IOException that carries the task's
            // exception as its cause.
            for (Future<?> future : futures) {
                try {
                    future.get();
                } catch (ExecutionException e) {
                    throw new IOException("Async unzip task failed", e.getCause());
                }
            }
        } finally {
            // If reading or a task fails early, shutdownNow interrupts the workers and drops
            // queued tasks; after a normal run nothing is left to stop.
            executor.shutdownNow();
        }

        return unzippedFiles;
    }

    /**
     * Invalidates the config cache of the given files that are under "config", skipping those whose parent is also invalidated.
     * Returns the number of config files found.
     */
    private int invalidateConfigCache(List<RelFile> filesInDataDir) {
        // Paths under config lose their first segment before invalidation, so
        // config/projects/A/params.json is invalidated as projects/A/params.json.
        List<RelFile> invalidatedFiles = new ArrayList<>();
        for (RelFile rf : filesInDataDir) {
            if (rf.isChildOf(RelFile.fromPath("config"))) {
                invalidatedFiles.add(rf.skipHead(1));
            }
        }
        invalidatedFiles.sort(Comparator.comparing(RelFile::length));
        HashSet<RelFile> alreadyInvalidatedFilesSet = new HashSet<>(invalidatedFiles);
        for (RelFile file : invalidatedFiles) {
            // A file is skipped when its direct parent is itself in the list, while root is always
            // invalidated. Given projects/A and projects/A/params.json, only projects/A is
            // invalidated.
            if (file.isRoot() || !alreadyInvalidatedFilesSet.contains(file.getParent())) {
                alreadyInvalidatedFilesSet.add(file);
                logger.info("INVALIDATED " + file);
                transactionService.invalidateCache(file);
            }
        }
        // The returned count covers every listed config file, including those skipped above.
        return invalidatedFiles.size();
    }

    @AuditedCall({ "msgType", "dump-datadir" })
    @RequestMapping("/api/doomer/list-datadir")
    @ResponseBody
    public List<RelFile> listDatadir(HttpServletRequest req, HttpServletResponse resp, String path)
            throws Exception {
        // The listing of path is returned as the JSON response body via ResponseBody.
        metaAuthService.verifyDebugAccess_NT(req, true);
        NativeFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();

        return dataDir.listFiles(path);
    }

    @AuditedCall({ "msgType", "dump-datadir" })
    @RequestMapping(value = "/api/doomer/mass-export", method = RequestMethod.GET)
    public void readDatadir(HttpServletRequest req, HttpServletResponse resp, String path)
            throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        NativeFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();

        // A directory is streamed as a zip written straight to the response at fastest
        // compression. A single file is streamed raw, and any other path raises an error naming
        // the resolved location.
        if (dataDir.isDirectory(path)) {
            try (ZipWriteFS zip = new ZipWriteFS(resp.getOutputStream(), Deflater.BEST_SPEED)) {
                FSUtils.newRecursiveCopy()
                        .from(dataDir, path)
                        .to(zip)
                        .run();
            }
        } else if (dataDir.isFile(path)) {
            try (InputStream is = dataDir.readStream(path)) {
                IOUtils.copyLarge(is, resp.getOutputStream());
            }
        } else {
            throw new RuntimeException(dataDir.resolve(RelFile.fromPath(path)) + " does not exist");
        }
    }

    @AuditedCall({ "msgType", "mass-import" })
    @RequestMapping(value = "/api/doomer/mass-import", method = RequestMethod.POST)
    @ResponseBody
    public long patchDatadir(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);

        // Unzip each file to the same name in DATADIR directly from the request
        try (ZipInputStream zis = new ZipInputStream(req.getInputStream())) {
            // Entry names are resolved against the base folder itself, using an empty dstDir, and
            // written with four worker threads.
            NativeFS dataDirFs = NativeFS.from(DKUApp.getBaseFolderF()).skipFileTypeCheck(true).atomicWrite(false).rejectSymlinks(false).build();
            List<RelFile> unzippedFiles = unzipAsync(zis, dataDirFs, RelFile.fromPath(""), 4);
            int nbInvalidatedFiles = invalidateConfigCache(unzippedFiles);
            logger.info("Imported " + unzippedFiles.size() + " files (invalidated " + nbInvalidatedFiles + " files)");
            // The count includes directories created along the way, so it can exceed the number of
            // zip entries.
            return unzippedFiles.size();
        }
    }

    @AuditedCall({ "msgType", "patch-datadir" })
    @RequestMapping(value = "/api/doomer/mass-delete", method = RequestMethod.POST)
    public void massDelete(HttpServletRequest req, HttpServletResponse resp, @RequestParam List<RelFile> paths)
            throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        NativeFS dataDir = NativeFS.from(DKUApp.getBaseFolderF()).build();

        // Deletions run in parallel on the common fork-join pool. The cache is only invalidated
        // after they have all finished, and not at all if a deletion throws.
        paths.parallelStream().forEach(ExceptionUtils.checkedConsumer(dataDir::deleteFileOrDirectory));
        invalidateConfigCache(paths);
    }

    @AuditedCall({ "msgType", "fix-subgits" })
    @RequestMapping(value = "/api/doomer/fix-subgits", method = RequestMethod.POST)
    public void fixSubgits(HttpServletRequest req, HttpServletResponse resp)
            throws Exception {
        metaAuthService.verifyDebugAccess_NT(req, true);
        IGitManager gitManager = transactionService.getGitManager();
        // Only the multi-repository git manager has sub-git state to invalidate; with any other
        // manager this call does nothing.
        if (gitManager instanceof MultiRepositoryProjectsGitManager) {
            ((MultiRepositoryProjectsGitManager) gitManager).invalidateSubGits();
        }
    }

    private final static Logger logger = Logger.getLogger(DoomerController.class);
}
