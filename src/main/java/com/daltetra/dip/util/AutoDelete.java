package com.daltetra.dip.util;

import java.io.File;
import java.io.IOException;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * A temporary file or folder, deleted (with its contents) when closed.
 */
public class AutoDelete extends File implements AutoCloseable {
    public AutoDelete(File f) {
        super(f.getPath());
    }

    @Override
    public void close() throws IOException {
        if (isDirectory()) {
            FileUtils.deleteDirectory(this);
        } else {
            FileUtils.deleteQuietly(this);
        }
    }
}
