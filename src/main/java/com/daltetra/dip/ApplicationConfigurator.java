/*
 * Holds the data and install directories, and the params read from config/dip.properties under the
 * data directory, cached until reset. setBaseFolder must be called before any path or param is
 * asked for, because getBaseFolder throws until then. Every file lookup, the params, the node type
 * and id, and the install.ini values all derive from it. Params are loaded lazily by getParams and
 * dropped by setBaseFolder or touchProperties, so the next read sees the file as it is at that
 * time.
 */
package com.daltetra.dip;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.stream.Collectors;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;

/**
 * Where the program's data directory is, and the settings read from it: {@code config/dip.properties}
 * for the params, the general settings through {@link GeneralSettingsDAO}.
 */
public class ApplicationConfigurator {
    public enum DSSNodeType { DESIGN, AUTOMATION, DEPLOYER, API }

    private static String baseFolder;
    private static String installFolder;
    /**
     * Volatile so that a Params built by one thread is seen whole by others; null means not loaded
     * yet.
     */
    private static volatile Params params;
    private static MainLoggingConfigurator.ProcessType processType;

    /** Sets the data directory and the install directory, and (re)reads the params. */
    public static void setBaseFolder(String baseFolder, String installFolder) {
        ApplicationConfigurator.baseFolder = baseFolder;
        ApplicationConfigurator.installFolder = installFolder;
        // This only drops the cached params. They are read again, from the new directory, on the
        // next getParams.
        params = null;
    }

    public static void setProcessType(MainLoggingConfigurator.ProcessType processType) {
        ApplicationConfigurator.processType = processType;
    }

    /** Reads the params now, so that a missing or unreadable {@code dip.properties} fails here. */
    public static void touchProperties() {
        // A file that is not there is no error here, because getParams then gives empty params.
        // Only a file that exists but cannot be read throws.
        params = null;
        getParams();
    }

    public static String getBaseFolder() {
        if (baseFolder == null) throw new IllegalStateException("The data directory is not set");
        return baseFolder;
    }

    /** The install directory (the data directory when none is given). */
    public static String getInstallFolder() {
        return installFolder != null ? installFolder : getBaseFolder();
    }

    /** A file under the data directory, from its path elements. */
    public static File getFile(String... pathElements) {
        // Each element is one path segment, so ("config", "dip.properties") gives <data
        // dir>/config/dip.properties.
        File f = new File(getBaseFolder());
        for (String e : pathElements) f = new File(f, e);
        return f;
    }

    public static Params getParams() {
        // The volatile field is read once into a local, so that the null check and the return see
        // the same Params.
        Params p = params;
        if (p == null) {
            Properties props = new Properties();
            File f = getFile("config", "dip.properties");
            // Without the file the properties stay empty, so every getter falls back to its
            // default.
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    props.load(in);
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot read " + f, e);
                }
            }
            params = p = new Params(props);
        }
        return p;
    }

    /** How plugins are kept in git (setting {@code dku.plugins.gitMode}): in the instance's repository, or each in its own. */
    public static DSSGitModel.PluginGitMode getPluginGitMode() {
        // The trimmed value must match a constant name exactly, including case; anything else
        // makes valueOf throw IllegalArgumentException.
        return DSSGitModel.PluginGitMode.valueOf(getParams().getStringParam("dku.plugins.gitMode", DSSGitModel.PluginGitMode.GLOBAL.name()));
    }

    public static DSSNodeType getNodeType() {
        return DSSNodeType.valueOf(getParams().getStringParam("dku.nodeType", DSSNodeType.DESIGN.name()));
    }

    /** The version of this program, and of the layout of its configuration. */
    public static class DSSVersion {
        public String product_version;
        public String conf_version;
    }

    /** The product version is the one the program's jar declares ("dev" when run from classes). */
    public static DSSVersion getDSSVersion() {
        DSSVersion v = new DSSVersion();
        String impl = ApplicationConfigurator.class.getPackage().getImplementationVersion();
        v.product_version = impl != null ? impl : "dev";
        v.conf_version = "1";
        return v;
    }

    public static String getNodeId() {
        // Defaults to "dip-" followed by the lowercase node type, so a DESIGN node without
        // dku.nodeId is "dip-design".
        return getParams().getStringParam("dku.nodeId", "dip-" + getNodeType().name().toLowerCase());
    }

    /** A value of {@code install.ini} in the data directory ("[section]" headers, "key = value" lines); null when unset. */
    public static String getIniValue(String section, String key) {
        File f = getFile("install.ini");
        if (!f.isFile()) return null;
        // Stays null until the first "[section]" line, so keys that come before any header never
        // match.
        String current = null;
        try {
            for (String line : Files.readAllLines(f.toPath())) {
                line = line.trim();
                if (line.startsWith("[") && line.endsWith("]")) {
                    current = line.substring(1, line.length() - 1).trim();
                } else if (section.equals(current) && line.contains("=") && line.substring(0, line.indexOf('=')).trim().equals(key)) {
                    // Key and section must match exactly after trimming, and the first match wins.
                    // The value is everything after the first '=', so "k = a=b" gives "a=b".
                    return line.substring(line.indexOf('=') + 1).trim();
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + f, e);
        }
        return null;
    }

    /** Whether job and scenario logs are hidden from non-admin users. */
    public static boolean hideLogs() {
        return getParams().getBoolParam("dku.security.hideLogs", false);
    }

    /** The general settings, read in a transaction of their own if none is open. */
    public static GeneralSettingsDAO.GeneralSettings getGeneralSettingsUnsafeAutoTXN() {
        // The try-with-resources closes the Transaction it obtained once the settings are read,
        // before they are returned.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead()) {
            return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();
        }
    }

    /** The general settings, read in the thread's transaction. */
    public static GeneralSettingsDAO.GeneralSettings getGeneralSettings() {
        // Unlike the AutoTXN variant, this opens no transaction itself.
        return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();
    }

    /** The typed params of {@code config/dip.properties}. */
    public static class Params {
        private final Properties props;

        Params(Properties props) {
            this.props = props;
        }

        public String getStringParam(String key, String defaultValue) {
            String v = props.getProperty(key);
            // A blank value counts as unset, so "key=   " gives the default; any other value is
            // trimmed.
            return v == null || v.isBlank() ? defaultValue : v.trim();
        }

        private <T> T get(String key, T defaultValue, Function<String, T> parse) {
            String v = getStringParam(key, null);
            // Only a set value is parsed, never the default. A bad number makes Integer.parseInt
            // and the like throw NumberFormatException.
            return v == null ? defaultValue : parse.apply(v);
        }

        public boolean getBoolParam(String key, boolean defaultValue) {
            // Boolean.parseBoolean never throws: any value other than "true", in any case, gives
            // false.
            return get(key, defaultValue, Boolean::parseBoolean);
        }

        public int getIntParam(String key, int defaultValue) {
            return get(key, defaultValue, Integer::parseInt);
        }

        public long getLongParam(String key, long defaultValue) {
            return get(key, defaultValue, Long::parseLong);
        }

        public float getFloatParam(String key, float defaultValue) {
            return get(key, defaultValue, Float::parseFloat);
        }

        public double getDoubleParam(String key, double defaultValue) {
            return get(key, defaultValue, Double::parseDouble);
        }

        /** A comma-separated value as a list of trimmed, non-empty items. */
        public List<String> getCSVParamAsList(String key) {
            String v = getStringParam(key, null);
            if (v == null) return new ArrayList<>();
            // Empty items are dropped, so " a, ,b," gives [a, b].
            return Arrays.stream(v.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        }
    }
}
