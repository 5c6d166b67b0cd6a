/*
 * Lists and prunes the sample folders on disk. Both public methods share sampleDirs, which
 * resolves either one project's folder or every project folder under the root. Nothing is cached,
 * so each call walks the file system again.
 */
package com.daltetra.dip.analysis.ml.prediction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The samples of rows that LLM model comparisons keep to show their outputs side by side, one folder each under
 * {@code model-comparison-samples/<KEY>/<sampleId>/} of the data directory.
 */
@Service
public class ModelComparisonSampleDataService {
    /**
     * One sample folder: project key and sample id taken from its path, the size in bytes of its
     * whole tree, and the folder's own modification time.
     */
    public static class SampleBasicInfo {
        public String projectKey;
        public String sampleId;
        public long size;
        public long lastModified;
    }

    private static File root() {
        return ApplicationConfigurator.getFile("model-comparison-samples");
    }

    private static List<File> sampleDirs(String projectKey, boolean allProjects) {
        List<File> ret = new ArrayList<>();
        // With allProjects the given projectKey is ignored; otherwise only its folder is looked
        // at, even if it does not exist.
        File[] projects = allProjects ? root().listFiles(File::isDirectory) : new File[] {new File(root(), projectKey)};
        // Null when the root folder is missing or unreadable, which gives no samples.
        if (projects == null) return ret;
        for (File p : projects) {
            // A missing project folder also gives null and is skipped.
            File[] samples = p.listFiles(File::isDirectory);
            if (samples != null) ret.addAll(List.of(samples));
        }
        return ret;
    }

    public List<SampleBasicInfo> listSamples(String projectKey, boolean allProjects) {
        List<SampleBasicInfo> ret = new ArrayList<>();
        for (File d : sampleDirs(projectKey, allProjects)) {
            SampleBasicInfo i = new SampleBasicInfo();
            // The project key is read back from the parent folder's name, so it is right in
            // all-projects mode too.
            i.projectKey = d.getParentFile().getName();
            i.sampleId = d.getName();
            i.size = FileUtils.sizeOfDirectory(d);
            i.lastModified = d.lastModified();
            ret.add(i);
        }
        return ret;
    }

    /** Removes the samples not changed for at least minDays days; answers how many. */
    public int clearSamples(String projectKey, long minDays, boolean allProjects) throws IOException {
        // Example: minDays 7 deletes folders last modified 7 or more days ago, and minDays 0
        // deletes every sample whose time is not in the future.
        long limit = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(minDays);
        int n = 0;
        for (File d : sampleDirs(projectKey, allProjects)) {
            if (d.lastModified() <= limit) {
                // A failed deletion throws and stops the loop. Samples already removed stay
                // removed, and the count is lost.
                FileUtils.deleteDirectory(d);
                n++;
            }
        }
        return n;
    }
}
