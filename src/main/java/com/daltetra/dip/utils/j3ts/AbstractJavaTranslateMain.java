/*
 * Sets up console logging and finds the install directory for the translation programs, failing at
 * once with a RuntimeException when it is unset or not a folder.
 */
package com.daltetra.dip.utils.j3ts;

import java.io.File;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Base of the command-line programs that translate this program's Java types for other languages.
 */
public abstract class AbstractJavaTranslateMain {
    /**
     * Logs to the console unless logging is already set up, and answers the install directory: the
     * system property or environment variable DKUINSTALLDIR, which must be an existing folder.
     */
    protected static File initAndGetInstallDir() {
        Logger root = Logger.getRootLogger();
        // An appender is added only when the root logger has none, so an existing log4j setup does
        // not print lines twice.
        if (!root.getAllAppenders().hasMoreElements()) {
            root.addAppender(new ConsoleAppender(new PatternLayout("[%d] [%p] [%c] %m%n")));
        }
        // The system property wins; the environment variable is only its default.
        String dir = System.getProperty("DKUINSTALLDIR", System.getenv("DKUINSTALLDIR"));
        if (dir == null || dir.isBlank()) {
            throw new RuntimeException("Please set env DKUINSTALLDIR to the install directory");
        }
        File installDir = new File(dir).getAbsoluteFile();
        if (!installDir.isDirectory()) {
            throw new RuntimeException("Install directory does not exist: " + installDir);
        }
        return installDir;
    }
}
