/*
 * Holds one container-exec configuration as plain public fields with defaults: Kubernetes,
 * namespace "default", usable by all, every workload type. isUsableBy checks access, and
 * getPullName builds the image name the containers pull.
 */
package com.daltetra.dip.containers.exec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.security.AuthCtx;

/**
 * A container-exec config (general settings, {@code containerSettings.executionConfigs}): where and how
 * work runs in containers.
 */
public class ContainerExecRuntimeConfig {
    /** What runs the containers. */
    public enum Container { DOCKER, KUBERNETES }

    public enum UsableBy { ALL, ALLOWED }

    public String name;
    public Container type = Container.KUBERNETES;
    /** The registry images are pushed to, for the cluster to pull them; none keeps them local. */
    public String repositoryURL;
    /** The Kubernetes namespace the containers run in. */
    public String kubernetesNamespace = "default";
    /** Resource quota of the namespace (e.g. {@code pods: "10"}), applied with the namespace policies. */
    public Map<String, String> namespaceResourceQuota = new LinkedHashMap<>();
    public UsableBy usableBy = UsableBy.ALL;
    public List<String> allowedGroups = new ArrayList<>();
    /** The kinds of work the config runs; all when empty. */
    public List<WorkloadType> workloadTypes = new ArrayList<>();

    public boolean isUsableBy(AuthCtx authCtx) {
        // Access is granted when usableBy is ALL, the caller is an admin, or any caller group is
        // in allowedGroups; with ALLOWED and an empty list only admins pass.
        return usableBy == UsableBy.ALL || authCtx.isAdmin() || allowedGroups.stream().anyMatch(g -> authCtx.getGroups().contains(g));
    }

    /** The image's name as the containers of this config pull it. */
    public String getPullName(String localTag) {
        // Trailing slashes are stripped before joining: repository "reg/team/" and tag
        // "dip-base-spark:latest" give "reg/team/dip-base-spark:latest". A null or blank
        // repository returns the local tag.
        return repositoryURL == null || repositoryURL.isBlank() ? localTag : repositoryURL.replaceAll("/+$", "") + "/" + localTag;
    }
}
