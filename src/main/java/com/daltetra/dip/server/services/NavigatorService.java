/*
 * Builds a dataset's full info: its settings, read in a read transaction, whether it is read from
 * another project, whether it is partitioned, and a data summary. The summary holds the
 * partitions, the record count and, for file-based datasets, the file count and total bytes. It is
 * computed once by reading the whole dataset and then served from a map on this service until
 * forgetDatasetInfo drops it. addInfo_NT adds the last commit of the settings from the project's
 * git history.
 */
package com.daltetra.dip.server.services;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;

/**
 * What the platform knows of a dataset: its settings, and what its data holds (counted once, then
 * kept until the data changes through the platform).
 */
@Service
public class NavigatorService {
    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ProjectsJGitService projectsJGitService;

    /** The counts of a dataset's data. */
    public static class DataSummary {
        /**
         * Counted by reading every row, so the first summary of a dataset costs a full read.
         */
        public long records;
        /** Files datasets only: the count and total size of their files. */
        public Long files;
        public Long sizeBytes;
        public List<String> partitions = new ArrayList<>();
        /**
         * Time of counting, in epoch milliseconds, so callers can tell how old a kept summary is.
         */
        public long computedAt;
    }

    public static class DatasetFullInfo {
        public SerializedDataset dataset;
        /** Whether the dataset belongs to another project than the one it is read from. */
        public boolean foreign;
        public boolean partitioned;
        public DataSummary data;
        /** The last commit of the dataset's settings; null until {@link #addInfo_NT} fills it. */
        public VersionTag versioning;

        public DatasetFullInfo() {
        }

        public DatasetFullInfo(SerializedDataset dataset) {
            this.dataset = dataset;
        }
    }

    /**
     * Summaries keyed by the location's string form; entries stay until removed, with no expiry or
     * size bound.
     */
    private final Map<String, DataSummary> summaries = new ConcurrentHashMap<>();

    /** No permission check: the caller checked the right to read the dataset's data. */
    public DatasetFullInfo getDatasetFullInfo_NT(DatasetLoc loc, String contextProjectKey, AuthCtx authCtx) throws Exception {
        Dataset ds;
        try (Transaction t = transactionService.beginRead()) {
            ds = datasetAccessService.getMandatoryUnsafe(loc.getProjectKey(), loc.getName());
        }
        DatasetFullInfo info = new DatasetFullInfo();
        info.dataset = ds.serialize();
        // Compared with the project the caller reads from; a dataset of that same project is not
        // foreign.
        info.foreign = !loc.getProjectKey().equals(contextProjectKey);
        info.partitioned = ds.getPartitioningSchema().isPartitioned();
        String key = loc.toString();
        // Concurrent first calls may each count the data, and the summary stored last is the one
        // kept.
        DataSummary summary = summaries.get(key);
        if (summary == null) {
            summary = summarize(authCtx, ds);
            summaries.put(key, summary);
        }
        info.data = summary;
        return info;
    }

    private static DataSummary summarize(AuthCtx authCtx, Dataset ds) throws Exception {
        DataSummary s = new DataSummary();
        // The handler is closed after counting even when counting throws, and in that case the
        // caller stores nothing.
        try (DatasetHandler dh = DatasetHandlerFactory.build(authCtx, ds)) {
            for (Partition p : dh.listPartitions()) s.partitions.add(p.id());
            try (DatasetHandler.RowReader reader = dh.read(null)) {
                while (reader.next() != null) s.records++;
            }
            // Only file-system handlers list files; for other datasets files and sizeBytes stay
            // null, which tells them apart from zero.
            if (dh instanceof AbstractFSDatasetHandler fs) {
                List<File> files = fs.listFiles(null);
                s.files = (long) files.size();
                s.sizeBytes = files.stream().mapToLong(File::length).sum();
            }
        }
        s.computedAt = System.currentTimeMillis();
        return s;
    }

    /**
     * Adds to the info what the config history tells: the last commit of the dataset's settings (its
     * author and time), or no versioning if it was never committed. No permission check.
     */
    public void addInfo_NT(DatasetFullInfo info, AuthCtx authCtx) throws Exception {
        // Taken from the dataset's settings, not from its data, replacing any value set before.
        info.partitioned = info.dataset.isPartitioned();
        TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(info.dataset.projectKey,
                ITaggingService.TaggableType.DATASET, info.dataset.name);
        // The project's folder is its git repository: the settings' path is relative to it.
        DSSGitModel.ObjectLog log = projectsJGitService.getObjectLog(ref, null, 1, "datasets/" + info.dataset.name + ".json");
        // An empty log means the settings were never committed, and versioning stays null.
        if (!log.logEntries.isEmpty()) {
            GitModel.DKULogEntry last = log.logEntries.get(0);
            info.versioning = new VersionTag(last.author, last.timestamp, 1);
        }
    }

    public void forgetDatasetInfo(String projectKey, String name) {
        // Drops the summary kept under the key projectKey.name; the next call for that key counts
        // the data again.
        summaries.remove(projectKey + "." + name);
    }
}
