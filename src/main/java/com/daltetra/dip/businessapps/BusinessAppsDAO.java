/*
 * Maps app ids to folders under business-apps and lists the folders that hold a descriptor. It
 * reads each app on demand: the descriptor straight from disk, the settings through the thread's
 * transaction. What getOrNull fills depends on the read options passed; with none, only the id is
 * set.
 */
package com.daltetra.dip.businessapps;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.businessapps.model.BusinessApp;
import com.daltetra.dip.businessapps.model.BusinessAppDescriptor;
import com.daltetra.dip.businessapps.model.BusinessAppSettings;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.JSON;

/**
 * The installed business apps. Each is the folder {@code business-apps/<id>/} of the data directory,
 * holding its descriptor {@code business-app.json} and its project as a project export
 * ({@code export-manifest.json}, {@code project/}); its settings are the config file
 * {@code business-apps/<id>/settings.json}, read and written in the thread's transaction.
 */
@Service
public class BusinessAppsDAO {
    public static final String DESCRIPTOR = "business-app.json";

    public enum ReadOption { READ_DESCRIPTOR, READ_SETTINGS }

    public static File getAppFolder(String id) {
        // Ids are limited to letters, digits, underscore, dot and dash and must not start with a
        // dot, so names such as ".." or "a/b" throw before any path is built.
        if (id == null || !id.matches("[A-Za-z0-9_.-]+") || id.startsWith(".")) throw new IllegalArgumentException("Invalid business app id: " + id);
        return ApplicationConfigurator.getFile("business-apps", id);
    }

    static String settingsPath(String id) {
        return "business-apps/" + id + "/settings.json";
    }

    public List<BusinessApp> list(ReadOption... options) {
        // Only subfolders holding a descriptor file count. listFiles returns null when
        // business-apps is not a readable folder, which gives an empty list.
        File[] dirs = ApplicationConfigurator.getFile("business-apps").listFiles(f -> new File(f, DESCRIPTOR).isFile());
        if (dirs == null) return List.of();
        // Sorted by id, then each app is read with the same options. Nulls are dropped, e.g. when
        // a descriptor disappears between listing and reading.
        return Arrays.stream(dirs).map(File::getName).sorted().map(id -> getOrNull(id, options)).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The app, with what the options ask; null if it is not installed. */
    public BusinessApp getOrNull(String id, ReadOption... options) {
        File descriptor = new File(getAppFolder(id), DESCRIPTOR);
        if (!descriptor.isFile()) return null;
        List<ReadOption> opts = Arrays.asList(options);
        BusinessApp app = new BusinessApp();
        app.id = id;
        if (opts.contains(ReadOption.READ_DESCRIPTOR)) {
            try {
                app.desc = JSON.parseFile(descriptor, BusinessAppDescriptor.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the descriptor of business app " + id, e);
            }
        }
        if (opts.contains(ReadOption.READ_SETTINGS)) {
            // Needs a transaction on the current thread. A null read becomes a fresh
            // BusinessAppSettings, so with READ_SETTINGS the settings are never null.
            app.settings = TransactionContext.retrieve().readObjectUnsafe(settingsPath(id), BusinessAppSettings.class);
            if (app.settings == null) app.settings = new BusinessAppSettings();
        }
        return app;
    }

    public void saveSettings(String id, BusinessAppSettings settings) {
        TransactionContext.retrieveWrite().writeObject(settingsPath(id), settings);
    }
}
