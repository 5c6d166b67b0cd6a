/*
 * Serves the disk-footprint queries, each on a fresh hierarchy over the base folder. The
 * whole-directory total combines the project, orphan, global and unknown parts from one hierarchy.
 * With summaryOnly, each part keeps its totals but drops its per-item children.
 */
package com.daltetra.dip.datadirectories;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.datadirectories.DataDirectoriesFootprintHierarchy.Footprint;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * What the data directory takes on disk: by project, for folders of projects that no longer exist
 * (orphans), for the instance-wide folders, for what is unknown, and in all. Computed from the data
 * directory when asked, outside any transaction.
 */
@Service
public class DataDirectoriesFootprintService {
    static DKULogger logger = DKULogger.getLogger("dku.datadirectories");

    /**
     * Logs who asked, then builds a new hierarchy. Each request therefore walks the directory
     * again and uses whatever walker is forced at that moment.
     */
    private DataDirectoriesFootprintHierarchy hierarchy(DSSAuthCtx authCtx, String what) {
        logger.infoV("Computing the %s directories footprint for %s", what, authCtx.getIdentifier());
        return new DataDirectoriesFootprintHierarchy(DKUApp.getBaseFolderF());
    }

    public Footprint getProjectFootprint(DSSAuthCtx authCtx, String projectKey) throws IOException {
        return hierarchy(authCtx, "project " + projectKey).projectFolders(projectKey);
    }

    public Footprint getAllProjectsFootprint(DSSAuthCtx authCtx, List<String> projects, boolean summaryOnly) throws IOException {
        return projects(hierarchy(authCtx, "projects"), projects, summaryOnly);
    }

    public Footprint getOrphanProjectsFootprint(DSSAuthCtx authCtx, List<String> projects, boolean summaryOnly) throws IOException {
        return orphans(hierarchy(authCtx, "orphan projects"), projects, summaryOnly);
    }

    public Footprint getUnknownFootprint(DSSAuthCtx authCtx, boolean summaryOnly) throws IOException {
        return unknown(hierarchy(authCtx, "unknown"), summaryOnly);
    }

    public Footprint getGlobalFootprint(DSSAuthCtx authCtx) throws IOException {
        return hierarchy(authCtx, "global").global();
    }

    /** The whole data directory, as the sum of projects, orphans, instance-wide folders and unknown entries. */
    public Footprint getAllDSSFootprint(DSSAuthCtx authCtx, List<String> projects) throws IOException {
        // One hierarchy serves all four parts, so they are measured with the same walker.
        DataDirectoriesFootprintHierarchy h = hierarchy(authCtx, "whole");
        Footprint ret = new Footprint("all-dss");
        // Each part is computed as a summary, but the four parts stay as children of the total. A
        // key is counted in projects or in orphans, never in both, because orphans are the keys
        // not in the given list.
        ret.add(projects(h, projects, true), true);
        ret.add(orphans(h, projects, true), true);
        ret.add(h.global(), true);
        ret.add(unknown(h, true), true);
        return ret;
    }

    private Footprint projects(DataDirectoriesFootprintHierarchy h, List<String> projects, boolean summaryOnly) throws IOException {
        Footprint ret = new Footprint("projects");
        // Per-project children are kept unless only a summary is asked for.
        for (String key : projects) ret.add(h.projectFolders(key), !summaryOnly);
        return ret;
    }

    private Footprint orphans(DataDirectoriesFootprintHierarchy h, List<String> projects, boolean summaryOnly) throws IOException {
        Footprint ret = new Footprint("orphan-projects");
        // Orphan keys are measured the same way as projects, folder by folder across the stores.
        for (String key : h.orphanKeys(projects)) ret.add(h.projectFolders(key), !summaryOnly);
        return ret;
    }

    private Footprint unknown(DataDirectoriesFootprintHierarchy h, boolean summaryOnly) throws IOException {
        Footprint ret = new Footprint("unknown");
        // Each unknown path is measured under its relative path as its name.
        for (String path : h.unknownEntries()) ret.add(h.measure(path), !summaryOnly);
        return ret;
    }
}
