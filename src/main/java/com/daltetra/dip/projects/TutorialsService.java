/*
 * Keeps an in-memory list of tutorial descriptions read from disk. list() returns whatever the
 * last fetchNow() built, and the list is empty before the first fetch.
 */
package com.daltetra.dip.projects;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/**
 * The tutorials offered to create projects from: each a folder of {@code resources/tutorials/} of
 * the install directory with its {@code tutorial.json}, read again by {@link #fetchNow()}.
 */
@Service
public class TutorialsService {
    private static final DKULogger logger = DKULogger.getLogger("dku.tutorials");

    /**
     * fetchNow replaces the list as a whole, and the field is volatile so other threads see the
     * new list at once.
     */
    private volatile List<JsonObject> tutorials = new ArrayList<>();

    public List<JsonObject> list() {
        return tutorials;
    }

    public void fetchNow() throws IOException {
        List<JsonObject> ret = new ArrayList<>();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty; folders without a tutorial.json file are skipped.
        File[] dirs = new File(ApplicationConfigurator.getInstallFolder(), "resources/tutorials").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File d : dirs) {
                File f = new File(d, "tutorial.json");
                // A read error stops the whole fetch with an IOException, and the previous list is
                // kept.
                if (f.isFile()) ret.add(JSON.parse(Files.readString(f.toPath()), JsonObject.class));
            }
        }
        tutorials = ret;
        logger.infoV("Read %d tutorials", ret.size());
    }
}
