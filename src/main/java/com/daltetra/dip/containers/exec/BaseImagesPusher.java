/*
 * Pushes base images to the registries of the container-exec configs. tagAndPush computes one pull
 * name per distinct registry for a type, then runs docker tag and docker push for each.
 * tagAndPushAll does this for every type that docker inspect finds locally and reports what it
 * pushed and what it skipped.
 */
package com.daltetra.dip.containers.exec;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.utils.DKUtils;

/**
 * Tags the base images built on this machine with the registry of each container-exec config that
 * has one, and pushes them there, for the clusters to pull.
 */
public class BaseImagesPusher {
    public static class ImagePushResult {
        public List<String> pushed = new ArrayList<>();
        /** Base images not built on this machine, left out. */
        public List<String> notBuilt = new ArrayList<>();
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    public ImagePushResult tagAndPushAll(DKUtils.SmartLogTailBuilder log) throws Exception {
        ImagePushResult ret = new ImagePushResult();
        for (ContainerExecUtils.BaseImageType type : ContainerExecUtils.BaseImageType.values()) {
            DKUtils.ExecutionResults r = DKUtils.execAndGetResults(ContainerExecUtils.dockerCommand(List.of("inspect", type.getLocalTag())));
            // A non-zero inspect exit means the local tag is absent, so the type is listed in
            // notBuilt and nothing is pushed for it.
            if (r.rv != 0) {
                ret.notBuilt.add(type.getLocalTag());
                continue;
            }
            ret.pushed.addAll(tagAndPush(type, log));
        }
        // An empty pushed list gives one warning, which covers both causes: no images built, or no
        // config with a repository.
        if (ret.pushed.isEmpty()) {
            ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.WARNING, null, "No image pushed", "no base image is built, or no container-exec config has a repository"));
        }
        return ret;
    }

    /** Tags and pushes the base image to each registry; gives the pushed names. */
    public List<String> tagAndPush(ContainerExecUtils.BaseImageType type, DKUtils.SmartLogTailBuilder log) throws Exception {
        // LinkedHashSet drops configs that share a registry, so each name is tagged and pushed
        // once, in config order.
        Set<String> names = new LinkedHashSet<>();
        for (ContainerExecRuntimeConfig c : ContainerExecUtils.getSettings().executionConfigs) {
            if (StringUtils.isNotBlank(c.repositoryURL)) names.add(c.getPullName(type.getLocalTag()));
        }
        for (String name : names) {
            ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(List.of("tag", type.getLocalTag(), name)), log);
            // Tag runs before push because push sends the registry-qualified name, which the tag
            // creates; either command failing throws and stops the loop.
            ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(List.of("push", name)), log);
        }
        return new ArrayList<>(names);
    }
}
