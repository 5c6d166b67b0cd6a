/*
 * Writes an uploaded stream into the dataset handler's folder under a sanitized base name and
 * lists the folder's files with their paths relative to that folder. No state is kept here; the
 * folder comes from the handler each time.
 */
package com.daltetra.dip.server.datasets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.datasets.fs.UploadedFilesDatasetHandler;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The files of uploaded-files datasets, in the project's uploads folder.
 */
@Service
public class FileUploadService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.upload");

    /** One file of a dataset: its path in the dataset's folder, its size and when it was written. */
    public static class UploadedFile {
        public String path;
        public long length;
        public long lastModified;
    }

    /** Writes the file under its base name, replacing a file of that name. */
    public void addFileToDataset(AuthCtx authCtx, UploadedFilesDatasetHandler dh, InputStream in, String filename) throws IOException {
        // Backslashes become slashes before taking the last path segment, so "C:\tmp\a.csv" and
        // "../a.csv" both give "a.csv". A null name gives "".
        String name = filename == null ? "" : new File(filename.replace('\\', '/')).getName();
        // Refuses an empty name, as from "dir/", and any name starting with a dot, including "."
        // and "..".
        if (name.isEmpty() || name.startsWith(".")) throw ErrorContext.iaef("Invalid file name '%s'", filename);
        File folder = dh.getFolder();
        // Creates the folder and its parents if they are missing.
        FileUtils.forceMkdir(folder);
        // Files.copy does not close the stream; it stays the caller's to close.
        Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        logger.info("File " + name + " added to dataset " + dh.getDataset().getFullName() + " by " + authCtx);
    }

    public List<UploadedFile> listFilesInDataset(UploadedFilesDatasetHandler dh) throws IOException {
        List<UploadedFile> ret = new ArrayList<>();
        for (File f : dh.listFiles(null)) {
            UploadedFile u = new UploadedFile();
            // A file at folder/sub/a.csv gives "sub/a.csv", with the platform's separator.
            u.path = dh.getFolder().toPath().relativize(f.toPath()).toString();
            u.length = f.length();
            // Milliseconds since the epoch, as File.lastModified returns.
            u.lastModified = f.lastModified();
            ret.add(u);
        }
        return ret;
    }
}
