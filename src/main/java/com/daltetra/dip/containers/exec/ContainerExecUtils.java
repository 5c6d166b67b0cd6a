/*
 * Gathers static helpers over the container settings. getSettings reads them from
 * GeneralSettingsDAO on each call, and the lookup methods filter their executionConfigs.
 * dockerCommand and kubectlCommand turn the configured command lines into argument lists, which
 * runOrFail executes with logging. Because settings are reread every time, a change to the
 * configured commands or configs applies from the next call.
 */
package com.daltetra.dip.containers.exec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

/**
 * Container-exec configs of the general settings, and the docker and kubectl commands they set.
 */
public class ContainerExecUtils {
    static DKULogger logger = DKULogger.getLogger("dku.containers");

    /** The base images the instance builds; work images are built from them. */
    public enum BaseImageType {
        CONTAINER_EXEC, SPARK, CDE_PLUGINS;

        /** The image's name on this machine. */
        public String getLocalTag() {
            // CDE_PLUGINS becomes "dip-base-cde-plugins:latest": lower case, underscores turned
            // into hyphens, with the latest tag.
            return "dip-base-" + name().toLowerCase().replace('_', '-') + ":latest";
        }
    }

    public static GeneralSettingsDAO.ContainerSettings getSettings() {
        return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().containerSettings;
    }

    /** Names of the configs of those types that the caller may use, for that kind of work (any when null). */
    public static List<String> getAllowedContainerNames(AuthCtx authCtx, List<ContainerExecRuntimeConfig.Container> types, WorkloadType workloadType) {
        // A config passes when its type is in types and the caller may use it. It must then also
        // match the workload: no workload type was asked, the config lists none, or it lists the
        // one asked.
        return getSettings().executionConfigs.stream()
                .filter(c -> types.contains(c.type) && c.isUsableBy(authCtx))
                .filter(c -> workloadType == null || c.workloadTypes.isEmpty() || c.workloadTypes.contains(workloadType))
                .map(c -> c.name).collect(Collectors.toList());
    }

    public static ContainerExecRuntimeConfig getConfigOrNull(String name) {
        // The first config with that exact name wins; null when none matches.
        return getSettings().executionConfigs.stream().filter(c -> c.name.equals(name)).findFirst().orElse(null);
    }

    public static List<String> dockerCommand(List<String> args) {
        // The configured command line is split by parseCommand, so a setting like "sudo docker"
        // gives two leading arguments; a blank setting falls back to docker.
        List<String> cmd = new ArrayList<>(KubectlHelper.parseCommand(StringUtils.defaultIfBlank(getSettings().dockerCommand, "docker")));
        cmd.addAll(args);
        return cmd;
    }

    /** The kubectl command on the cluster of that kubeconfig (the instance's default cluster when null). */
    public static List<String> kubectlCommand(String kubeConfigPath, List<String> args) {
        List<String> cmd = new ArrayList<>(KubectlHelper.parseCommand(StringUtils.defaultIfBlank(getSettings().kubectlCommand, "kubectl")));
        // --kubeconfig goes before the caller's arguments so it applies to the whole kubectl call.
        if (kubeConfigPath != null) {
            cmd.add("--kubeconfig");
            cmd.add(kubeConfigPath);
        }
        cmd.addAll(args);
        return cmd;
    }

    /** Runs the command, adding its outputs to the log; fails on a non-zero exit code. */
    public static DKUtils.ExecutionResults runOrFail(List<String> cmd, DKUtils.SmartLogTailBuilder log) throws IOException, InterruptedException {
        logger.info("Running " + cmd);
        if (log != null) log.appendLine("$ " + String.join(" ", cmd));
        DKUtils.ExecutionResults r = DKUtils.execAndGetResults(cmd);
        if (log != null) {
            // chomp drops one trailing line break so the log gets no blank line after each output.
            if (!r.out.isEmpty()) log.appendLine(StringUtils.chomp(r.out));
            if (!r.err.isEmpty()) log.appendLine(StringUtils.chomp(r.err));
        }
        if (r.rv != 0) {
            // The message carries at most the last 2000 characters of stderr.
            throw new IOException("Command failed (exit code " + r.rv + "): " + String.join(" ", cmd) + ": " + StringUtils.right(r.err.trim(), 2000));
        }
        return r;
    }
}
