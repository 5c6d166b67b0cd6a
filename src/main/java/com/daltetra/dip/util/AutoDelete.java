/*
 * Wraps a path as a File that try-with-resources removes, contents included, when it is closed.
 */
package com.daltetra.dip.util;

import java.io.File;

import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * A temporary file or folder, removed with what it holds when closed.
 */
public class AutoDelete extends File implements AutoCloseable {
    public AutoDelete(File f) {
        // The absolute path is fixed at construction, so the later deletion does not depend on the
        // working directory.
        super(f.getAbsolutePath());
    }

    @Override
    public void close() {
        // Deletion failures are ignored, so close never throws.
        FileUtils.deleteQuietly(this);
    }
}
