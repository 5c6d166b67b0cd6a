/*
 * Keeps each deployment's update history as plain JSON files in the data directory, outside the
 * transactional config store. recordUpdate writes one file per update, named by a timestamp made
 * unique and increasing for each deployment. Listing parses those file names newest first and
 * reads the files back as full or light updates. The deployments service records after each
 * update, reads the history behind a read check, and clears it when a deployment is deleted.
 */
package com.daltetra.dip.deployer.common.deployments.actions;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.utils.JSON;

/**
 * The update history of deployments: one JSON file an update, under
 * {@code <deployer>/deployment-updates/<deploymentId>/<timestamp>.json} of the data directory.
 */
@Service
public class DeploymentActionsService {
    private static File dir(String deployerFolder, String deploymentId) {
        return ApplicationConfigurator.getFile(deployerFolder, "deployment-updates", deploymentId);
    }

    /**
     * Synchronized on the service, so two updates of the same deployment never get the same
     * timestamp or file.
     */
    public synchronized FullDeploymentUpdate recordUpdate(String deployerFolder, AbstractDeployment deployment, String requester,
                                                          DeploymentReport report) throws IOException {
        FullDeploymentUpdate u = new FullDeploymentUpdate();
        // For example, with a last file 1000.json and the clock at 1000, the timestamp becomes
        // 1001. With no history, lastTimestamp gives 0, so the clock wins.
        u.timestamp = Math.max(System.currentTimeMillis(), lastTimestamp(deployerFolder, deployment.id) + 1);
        u.deploymentId = deployment.id;
        u.requester = requester;
        u.publishedItemId = deployment.getPublishedItemId();
        u.versions.addAll(deployment.getDeployedVersions());
        u.error = report.error;
        // An error takes precedence over a warning, so a report with both gives FAILED.
        u.outcome = report.error ? "FAILED" : report.warning ? "WARNING" : "SUCCESS";
        // The report and settings are copied as JSON at this moment, so later edits to the
        // deployment do not change the recorded update.
        u.report = JSON.toJsonObject(report);
        u.deploymentSettings = JSON.toJsonObject(deployment);
        File f = new File(dir(deployerFolder, deployment.id), u.timestamp + ".json");
        // Creates the deployment's history folder on its first update.
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), JSON.pretty(u), StandardCharsets.UTF_8);
        return u;
    }

    private long lastTimestamp(String deployerFolder, String deploymentId) {
        List<Long> ts = listTimestamps(deployerFolder, deploymentId);
        return ts.isEmpty() ? 0 : ts.get(0);
    }

    /** The timestamps of the updates, newest first. */
    private List<Long> listTimestamps(String deployerFolder, String deploymentId) {
        List<Long> ret = new ArrayList<>();
        // list() gives null when the folder does not exist yet, which yields an empty list.
        String[] names = dir(deployerFolder, deploymentId).list();
        if (names != null) {
            for (String n : names) {
                // Only names made wholly of digits plus .json count. For example, 1001.json gives
                // 1001, and other files are ignored.
                if (n.matches("\\d+\\.json")) ret.add(Long.parseLong(n.substring(0, n.length() - 5)));
            }
        }
        ret.sort(Comparator.reverseOrder());
        return ret;
    }

    public List<DeploymentUpdate.Head> listHeads(String deployerFolder, String deploymentId) throws IOException {
        List<DeploymentUpdate.Head> ret = new ArrayList<>();
        for (long ts : listTimestamps(deployerFolder, deploymentId)) {
            // Each head comes from reading the whole file of its update.
            ret.add(new DeploymentUpdate.Head(getOrNull(deployerFolder, deploymentId, String.valueOf(ts))));
        }
        return ret;
    }

    /** The update of that timestamp; null when there is none. */
    public FullDeploymentUpdate getOrNull(String deployerFolder, String deploymentId, String timestamp) throws IOException {
        // Refusing non-digit timestamps also keeps the argument from naming a file outside the
        // deployment's folder.
        if (!timestamp.matches("\\d+")) return null;
        File f = new File(dir(deployerFolder, deploymentId), timestamp + ".json");
        return f.isFile() ? JSON.parseFile(f, FullDeploymentUpdate.class) : null;
    }

    /** The last update, without its report; null when the deployment was never updated. */
    public DeploymentUpdate getLastOrNull(String deployerFolder, String deploymentId) throws IOException {
        List<Long> ts = listTimestamps(deployerFolder, deploymentId);
        if (ts.isEmpty()) return null;
        FullDeploymentUpdate full = getOrNull(deployerFolder, deploymentId, String.valueOf(ts.get(0)));
        // The JSON round trip into the lighter class drops the report and the settings.
        return JSON.parse(JSON.json(full), DeploymentUpdate.class);
    }

    /**
     * Removes the files, then the folder. With no folder, list() gives null and deleteIfExists
     * does nothing.
     */
    public void deleteHistory(String deployerFolder, String deploymentId) throws IOException {
        File d = dir(deployerFolder, deploymentId);
        String[] names = d.list();
        if (names != null) {
            for (String n : names) Files.deleteIfExists(new File(d, n).toPath());
        }
        Files.deleteIfExists(d.toPath());
    }
}
