/*
 * Shared logic for saved models kept as version folders on disk, with the saved model record
 * naming the active version and saved through SavedModelsDAO. A folder counts as a version only
 * once it holds train_info.json. listVersionIds and setActive go through that test, and
 * cleanUnreferencedPartitionedModelsNoFail removes the folders that fail it. Subclasses such as
 * ClusteringSMMgmtService build their per-version headers from listVersionIds, readTrainInfo and
 * fillHeader.
 */
package com.daltetra.dip.analysis.ml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * The versions of a saved model whose models are files: one folder per version (see {@link FullModelId}), the
 * active one named in the saved model's settings.
 */
public abstract class SMMgmtServiceBase {
    /**
     * One logger, shared by every subclass instance.
     */
    static DKULogger logger = DKULogger.getLogger("dku.savedmodels.versions");

    @Autowired protected SavedModelsDAO savedModelsDAO;

    /** The versions that have a model, oldest first. */
    public static List<String> listVersionIds(SavedModel sm) {
        // A version is a subfolder of versions that holds a train_info.json file; folders without
        // it are ignored here.
        File[] dirs = new File(FullModelId.getSavedModelFolder(sm.projectKey, sm.id), "versions")
                .listFiles(f -> new File(f, "train_info.json").isFile());
        List<String> ret = new ArrayList<>();
        // listFiles returns null when the versions folder is missing or unreadable, so such a
        // saved model yields an empty list.
        if (dirs == null) return ret;
        List<File> sorted = new ArrayList<>(List.of(dirs));
        // Sorted by the modification time of train_info.json, with the folder name breaking ties.
        // Names compare as text, so at equal times v10 sorts before v2.
        sorted.sort(Comparator.comparingLong((File f) -> new File(f, "train_info.json").lastModified()).thenComparing(File::getName));
        sorted.forEach(f -> ret.add(f.getName()));
        return ret;
    }

    public static JsonObject readTrainInfo(SavedModel sm, String versionId) throws IOException {
        return FullModelId.forSavedModelVersion(sm.projectKey, sm.id, versionId).getTrainInfo();
    }

    /**
     * Sets only the id and the active flag, which is false when the saved model has no active
     * version.
     */
    protected static void fillHeader(SavedModel sm, String versionId, SMVersionHeader<?> h) {
        h.versionId = versionId;
        h.active = versionId.equals(sm.activeVersion);
    }

    /**
     * Makes the version the active one, in the thread's transaction; answers whether the model's output changes
     * with it: its kind of prediction, its target or its classes differ from those of the version active before.
     */
    public boolean setActive(SavedModel sm, String versionId) throws IOException {
        // Only folders holding train_info.json can be made active.
        if (!listVersionIds(sm).contains(versionId)) {
            throw new NotFoundException("Saved model " + sm.getFullId() + " has no version " + versionId);
        }
        String previous = sm.activeVersion;
        sm.activeVersion = versionId;
        // Saved before any comparison, so the result only informs the caller and never holds back
        // the switch.
        savedModelsDAO.save(sm);
        // Nothing can be compared without a previous version that still has train info, so these
        // cases report no change.
        if (previous == null || previous.equals(versionId) || !listVersionIds(sm).contains(previous)) return false;
        JsonObject before = readTrainInfo(sm, previous);
        JsonObject after = readTrainInfo(sm, versionId);
        // Gson compares JSON values by content, and a key missing on both sides counts as equal.
        // Example: classes going from [a, b] to [a, b, c] returns true.
        for (String k : new String[] {"predictionType", "targetVariable", "classes"}) {
            if (!Objects.equals(before.get(k), after.get(k))) return true;
        }
        return false;
    }

    /** The active version of the saved model; fails if it has none. */
    public FullModelId getActiveVersionFMI(SavedModel sm) {
        // Only the active id is used; the version folder is not checked.
        if (sm.activeVersion == null) throw new IllegalArgumentException("Saved model " + sm.getFullId() + " has no active version");
        return FullModelId.forSavedModelVersion(sm.projectKey, sm.id, sm.activeVersion);
    }

    /** Removes the files of a version that is not the active one. */
    public void deleteVersion_NT(SavedModel sm, String versionId, boolean removeIntermediate) throws IOException {
        // The active version is protected, so another version must be made active first.
        if (versionId.equals(sm.activeVersion)) {
            throw new IllegalArgumentException("Version " + versionId + " is the active version of " + sm.getFullId() + ": it cannot be deleted");
        }
        FullModelId fmi = FullModelId.forSavedModelVersion(sm.projectKey, sm.id, versionId);
        fmi.checkIdsValidity(sm.projectKey);
        File dir = fmi.getModelFolder();
        // Only the folder's existence is tested, so an incomplete version without train_info.json
        // can still be deleted here.
        if (!dir.isDirectory()) throw new NotFoundException("Saved model " + sm.getFullId() + " has no version " + versionId);
        FileUtils.deleteDirectory(dir);
        logger.info("Deleted version " + versionId + " of " + sm.getFullId() + (removeIntermediate ? " and its intermediate files" : ""));
    }

    /** Removes the version folders left without a model (a version whose writing did not finish); never fails. */
    public void cleanUnreferencedPartitionedModelsNoFail(SavedModel sm) {
        // Looks at every subfolder, unlike listVersionIds, which filters on train_info.json.
        File[] dirs = new File(FullModelId.getSavedModelFolder(sm.projectKey, sm.id), "versions").listFiles(File::isDirectory);
        if (dirs == null) return;
        for (File d : dirs) {
            // Folders that listVersionIds would list are kept, so exactly the ones it ignores are
            // removed.
            if (new File(d, "train_info.json").isFile()) continue;
            try {
                FileUtils.deleteDirectory(d);
            } catch (IOException e) {
                // A folder that cannot be removed is logged and skipped, and the rest are still
                // tried.
                logger.warn("Could not remove " + d, e);
            }
        }
    }
}
