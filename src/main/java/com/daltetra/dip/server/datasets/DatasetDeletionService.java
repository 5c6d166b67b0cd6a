/*
 * Handles the parts of deleting and clearing a dataset: dropping stored data through a dataset
 * handler, removing the dataset from what its project shares, and forgetting computed info. The
 * _NT methods touch data and caches and open no transaction; performDeletion edits the project in
 * the thread's write transaction and saves only when something changed and it is not a dry run.
 * Clearing partitions or all data also reports compute usage and can return a success message.
 */
package com.daltetra.dip.server.datasets;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsDeletionService.DeletionOptions;
import com.daltetra.dip.utils.DKULogger;

/**
 * Deletes datasets: their data (outside any transaction) and what of the project refers to them.
 */
@Service
public class DatasetDeletionService {
    static DKULogger logger = DKULogger.getLogger("dku.datasets.deletion");

    @Autowired private ProjectsService projectsService;
    @Autowired private NavigatorService navigatorService;

    /** Drops the stored data when the options ask for it; no permission check. */
    public void clearDatasetForDeletion_NT(AuthCtx authCtx, Dataset ds, DeletionOptions options) throws Exception {
        // With dropData off, no handler is opened and the data stays.
        if (!options.dropData) return;
        // The handler is closed even when clearing fails; the log line is written only after a
        // success.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            dh.clearData();
        }
        logger.info("Dropped the data of dataset " + ds.getFullName() + " for " + authCtx);
    }

    /**
     * In the thread's write transaction, removes the dataset from what its project shares with other
     * projects. Nothing is written in a dry run.
     */
    public void performDeletion(Dataset ds, DeletionOptions options, AuthCtx authCtx, boolean dryRun) {
        SerializedProject project = projectsService.getMandatoryUnsafe(ds.projectKey);
        // Removes every shared entry of type DATASET whose local name matches; entries of other
        // types with the same name stay, and a null local name simply does not match.
        boolean changed = project.exposedObjects.objects.removeIf(eo -> eo.type == ITaggingService.TaggableType.DATASET && ds.name.equals(eo.localName));
        // Saving is skipped when nothing matched, so a dataset that was never shared causes no
        // project write.
        if (changed && !dryRun) {
            projectsService.save(project, TaggableObjectChangedEvent.ProjectEditSubtype.LOCAL_SETTINGS_AND_EXPOSED_ONLY);
        }
    }

    /** Forgets what was computed from the dataset's data (its full info). */
    public void clearCache_NT(Dataset ds) {
        navigatorService.forgetDatasetInfo(ds.projectKey, ds.name);
    }

    /** Removes the data of the partitions; no permission check. */
    public InfoMessage.InfoMessages clearPartitions_NT(AuthCtx authCtx, Dataset ds, java.util.List<String> partitionIds) throws Exception {
        java.util.List<Partition> partitions = new java.util.ArrayList<>();
        // Each id is split on | into its dimension values; the -1 limit keeps trailing empty
        // values, e.g. a|b| gives three values: a, b and an empty one.
        for (String id : partitionIds) partitions.add(new Partition(java.util.Arrays.asList(id.split("\\|", -1))));
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            dh.clearPartitions(partitions);
        }
        // The cache is always forgotten after clearing partitions, unlike clearDatasetData_NT,
        // where it is optional.
        clearCache_NT(ds);
        // Example: three ids give the label 3 partitions cleared.
        ComputeResourceUsageContext.reportAndClear(partitionIds.size() + " partitions cleared");
        return new InfoMessage.InfoMessages().addMessage(InfoMessage.of(
                InfoMessage.Severity.SUCCESS, null, "Partitions cleared", "Cleared partitions " + partitionIds + " of " + ds.getFullName()));
    }

    /** Removes all the data; no permission check. With clearCache, also forgets what was computed from it. */
    public InfoMessage.InfoMessages clearDatasetData_NT(AuthCtx authCtx, Dataset ds, boolean clearCache, boolean withMessage) throws Exception {
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            dh.clearData();
        }
        if (clearCache) clearCache_NT(ds);
        ComputeResourceUsageContext.reportAndClear("dataset cleared");
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // Without withMessage the list is returned empty, never null.
        if (withMessage) {
            ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Dataset cleared", "Cleared the data of " + ds.getFullName()));
        }
        return ret;
    }
}
