/*
 * Builds one base image. build clears and recreates a work directory and writes a Dockerfile
 * there, copying plugin code-env folders into it for the CDE plugins type. It then runs docker
 * build with the local tag and, when asked, hands the type to BaseImagesPusher. getBuildFuture
 * wraps build in a SimpleFutureThread so it runs as a background task. One log builder is shared
 * between the build's command output and the future's getLog. The options and the push flag are
 * fixed at construction and read only when build runs.
 */
package com.daltetra.dip.containers.exec;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * Builds a base image with docker from a Dockerfile it writes under {@code tmp/base-images/<type>/}:
 * the CDE plugins image also carries the code-env specs ({@code code-env/}) of the installed plugins.
 */
public class BaseImageBuilder {
    /**
     * Picks the work directory name, the local tag and whether plugin environments are copied.
     */
    private final ContainerExecUtils.BaseImageType type;
    private final BaseImageBuildOptions options;
    private final boolean pushAfterBuild;

    public static class BaseImageBuildOptions {
        /** The image to build from; the general setting {@code containerSettings.baseImageFrom} when empty. */
        public String from;
        public boolean noCache;
    }

    /** pushAfterBuild: tag and push the image to the registry of each container-exec config that has one. */
    public BaseImageBuilder(ContainerExecUtils.BaseImageType type, BaseImageBuildOptions options, boolean pushAfterBuild) {
        this.type = type;
        this.options = options;
        this.pushAfterBuild = pushAfterBuild;
    }

    public SimpleFutureThread<InfoMessage.InfoMessages> getBuildFuture(AuthCtx authCtx) {
        return new SimpleFutureThread<>(authCtx) {
            // One log builder per future: build appends command lines and outputs to it while
            // getLog reads its current tail.
            final DKUtils.SmartLogTailBuilder log = new DKUtils.SmartLogTailBuilder();

            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                return build(log);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("build_base_image", "Build base image " + type.getLocalTag());
            }

            @Override
            public SmartLogTail getLog() {
                return log.get();
            }
        };
    }

    public InfoMessage.InfoMessages build(DKUtils.SmartLogTailBuilder log) throws Exception {
        File dir = ApplicationConfigurator.getFile("tmp", "base-images", type.name().toLowerCase());
        // The directory is wiped first so files from an earlier build of the same type never reach
        // the docker context.
        FileUtils.deleteQuietly(dir);
        Files.createDirectories(dir.toPath());
        // A blank options.from falls back to the general setting baseImageFrom, read at build
        // time.
        StringBuilder dockerfile = new StringBuilder("FROM ").append(StringUtils.defaultIfBlank(options.from, ContainerExecUtils.getSettings().baseImageFrom)).append('\n');
        dockerfile.append("LABEL dip.base-image=\"").append(type.name()).append("\"\n");
        if (type == ContainerExecUtils.BaseImageType.CDE_PLUGINS) {
            File[] plugins = ApplicationConfigurator.getFile("plugins", "installed").listFiles();
            // listFiles gives null when the plugins directory is missing or unreadable; that case
            // is treated as no plugins.
            for (File plugin : plugins == null ? new File[0] : plugins) {
                File env = new File(plugin, "code-env");
                // Plugins without a code-env directory add nothing to the image.
                if (!env.isDirectory()) continue;
                FileUtils.copyDirectory(env, new File(dir, "plugins/" + plugin.getName()));
                // Each copied folder, e.g. plugins/foo inside the context, lands at
                // /opt/dip/plugins/foo/code-env in the image.
                dockerfile.append("COPY plugins/").append(plugin.getName()).append(" /opt/dip/plugins/").append(plugin.getName()).append("/code-env\n");
            }
        }
        Files.writeString(new File(dir, "Dockerfile").toPath(), dockerfile.toString());
        // Arguments end up as build -t <local tag> [--no-cache] <context dir>. runOrFail throws on
        // a non-zero exit, so no success message follows a failed build.
        List<String> args = new ArrayList<>(List.of("build", "-t", type.getLocalTag()));
        if (options.noCache) args.add("--no-cache");
        args.add(dir.getAbsolutePath());
        ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(args), log);
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Built " + type.getLocalTag(), null));
        if (pushAfterBuild) {
            // Each name tagAndPush returns gets its own success message; a failed push throws and
            // discards the messages gathered so far.
            for (String pushed : new BaseImagesPusher().tagAndPush(type, log)) {
                ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Pushed " + pushed, null));
            }
        }
        return ret;
    }
}
