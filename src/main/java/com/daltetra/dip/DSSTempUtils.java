/*
 * Creates temporary files and folders under tmp/<kind> of the data directory, creating the kind
 * folder first, and returns them wrapped in AutoDelete.
 */
package com.daltetra.dip;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.daltetra.dip.util.AutoDelete;

/**
 * Temporary files and folders, under {@code tmp/} of the data directory.
 */
public class DSSTempUtils {
    /** A new empty folder {@code tmp/<kind>/<random>}, removed when closed. */
    public static AutoDelete getTempFolder(String kind) throws IOException {
        File parent = ApplicationConfigurator.getFile("tmp", kind);
        // createDirectories does nothing if the folder already exists, and it has to run first
        // because createTempDirectory needs an existing parent.
        Files.createDirectories(parent.toPath());
        return new AutoDelete(Files.createTempDirectory(parent.toPath(), "").toFile());
    }

    /** A new empty folder {@code tmp/<kind>/<prefix><random>}, removed when closed. */
    public static AutoDelete getTempFolder(String kind, String prefix) throws IOException {
        File parent = ApplicationConfigurator.getFile("tmp", kind);
        Files.createDirectories(parent.toPath());
        return new AutoDelete(Files.createTempDirectory(parent.toPath(), prefix).toFile());
    }

    /** The file {@code tmp/<kind>/<name>}, not created. */
    public static File getTempFileNoCreate(String kind, String name) {
        // Nothing is created here, not even the kind folder.
        return ApplicationConfigurator.getFile("tmp", kind, name);
    }

    /** A new empty file {@code tmp/<kind>/<prefix>...<.suffix>}, deleted when closed. */
    public static AutoDelete getTempFile(String kind, String prefix, String suffix) throws IOException {
        File dir = ApplicationConfigurator.getFile("tmp", kind);
        Files.createDirectories(dir.toPath());
        // File.createTempFile needs a prefix of at least three characters, counting the added "-",
        // so prefix "ab" works and "a" throws IllegalArgumentException. Prefix "export" and suffix
        // "csv" give tmp/<kind>/export-<random>.csv.
        return new AutoDelete(File.createTempFile(prefix + "-", "." + suffix, dir));
    }
}
