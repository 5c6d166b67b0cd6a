/*
 * Finds working Python 3 interpreters on the PATH and caches what it finds. detect scans the PATH
 * for each enum binary name and then for python3. It runs each candidate through probe and maps
 * the reported version back to a StandardPythonInterpreter, and every public method reads that
 * map. detect is synchronized and keeps the map for 60 seconds, so callers in that window share
 * one scan and do not see interpreters installed in the meantime.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.utils.DKULogger;

/**
 * The Python interpreters installed on this machine: a {@code python3.X} or {@code python3} binary on
 * the PATH that runs and can make virtual environments. What is found is kept for a minute.
 */
@Service
public class AvailablePythonInterpretersService {
    static DKULogger logger = DKULogger.getLogger("dku.code.envs.python");

    /**
     * Importing venv and ensurepip makes the probe fail on installs that cannot build virtual
     * environments. The script prints only major.minor, such as "3.11".
     */
    private static final String PROBE = "import sys, venv, ensurepip; print('%d.%d' % sys.version_info[:2])";
    /**
     * The cache of the last scan is read and written only inside the synchronized detect. It stays
     * null until the first scan.
     */
    private Map<StandardPythonInterpreter, File> found;
    private long foundTime;

    private synchronized Map<StandardPythonInterpreter, File> detect() {
        if (found != null && System.currentTimeMillis() - foundTime < 60_000) return found;
        // An EnumMap keeps its keys in enum order, and getDefaultInterpreterOrNull relies on that
        // order when it takes the last key.
        Map<StandardPythonInterpreter, File> ret = new EnumMap<>(StandardPythonInterpreter.class);
        List<String> names = new ArrayList<>();
        for (StandardPythonInterpreter i : StandardPythonInterpreter.values()) names.add(i.getBinaryName());
        // The plain python3 name goes last, so it only fills a version that no python3.X binary
        // already provided.
        names.add("python3");
        String path = System.getenv("PATH");
        for (String name : names) {
            // Directories are tried in PATH order, and the first one that probes to a known
            // version wins for that name. A missing PATH gives an empty map.
            for (String dir : path == null ? new String[0] : path.split(File.pathSeparator)) {
                File f = new File(dir, name);
                if (!f.isFile() || !f.canExecute()) continue;
                StandardPythonInterpreter i = StandardPythonInterpreter.fromVersion(probe(f));
                if (i != null) {
                    // putIfAbsent keeps an earlier binary for the same version. break still ends
                    // the PATH scan for this name once one directory works.
                    ret.putIfAbsent(i, f);
                    break;
                }
            }
        }
        found = ret;
        foundTime = System.currentTimeMillis();
        return ret;
    }

    /** The "3.X" version of the binary; null when it does not run or cannot make virtual environments. */
    private static String probe(File binary) {
        try {
            Process p = new ProcessBuilder(binary.getAbsolutePath(), "-c", PROBE).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // A binary that hangs past 20 seconds is killed and counted as unusable.
            if (!p.waitFor(20, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return null;
            }
            // Output is read after the process exits and then trimmed, so "3.11\n" becomes "3.11".
            // A nonzero exit, such as a failed import, gives null.
            String out = new String(p.getInputStream().readAllBytes()).trim();
            return p.exitValue() == 0 ? out : null;
        } catch (Exception e) {
            // Start failures and interrupts are logged at debug level, and the binary is skipped.
            logger.debug("Cannot run " + binary, e);
            return null;
        }
    }

    public List<StandardPythonInterpreter> getAvailablePythonInterpreters() {
        return new ArrayList<>(detect().keySet());
    }

    /** The newest installed interpreter; null when there is none. */
    public StandardPythonInterpreter getDefaultInterpreterOrNull() {
        List<StandardPythonInterpreter> available = getAvailablePythonInterpreters();
        // The last key in enum order is the default. The list is empty when no binary passed the
        // probe.
        return available.isEmpty() ? null : available.get(available.size() - 1);
    }

    public File getBinary(StandardPythonInterpreter interpreter) throws CodedIOException {
        // This lookup rescans the PATH when the cache is over a minute old.
        File f = detect().get(interpreter);
        if (f == null) {
            throw new CodedIOException(CodeEnvCodes.ERR_CODEENV_INTERPRETER_NOT_INSTALLED,
                    "Python interpreter " + interpreter + " is not installed on this machine: no working " + interpreter.getBinaryName() + " on the PATH");
        }
        return f;
    }
}
