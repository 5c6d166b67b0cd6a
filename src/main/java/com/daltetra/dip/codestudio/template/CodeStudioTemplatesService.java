/*
 * Stores code studio templates as id.json files in the transaction's config folder and builds one
 * Docker image per template. startBuild resolves the template and its container-exec config first,
 * then runs build in a background future whose log is the docker output. build numbers each image
 * from the previous build.json, writes a Dockerfile into the template's build directory, and runs
 * docker build. When the config's pull name differs from the local tag, it also tags and pushes
 * the image. It records the result as the new build.json only once every step has returned.
 */
package com.daltetra.dip.codestudio.template;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

/**
 * Code studio templates, and the build of their images with docker: the last build of each is kept in
 * {@code code-studio-templates/<id>/build.json} of the data directory.
 */
@Service
public class CodeStudioTemplatesService {
    static DKULogger logger = DKULogger.getLogger("dku.codestudios.templates");
    /**
     * The config folder holding one JSON file per template. Build records live elsewhere, under
     * the data directory's code-studio-templates folder.
     */
    static final String FOLDER = "code-studios";

    @Autowired private FutureService futureService;

    public static class CodeStudioTemplateBuildResults {
        public String templateId;
        public int buildNumber;
        /** The image's name on this machine. */
        public String imageTag;
        /** The name the studios' containers pull it by. */
        public String pullName;
        public String containerConfig;
        public long builtOn;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    public List<CodeStudioTemplate.ListItem> listHeads() {
        List<CodeStudioTemplate.ListItem> ret = new ArrayList<>();
        // Names come from the folder's JSON files, and each one is read again in the current
        // transaction before it becomes a list row.
        for (String id : TransactionContext.retrieve().listJsonNames(FOLDER)) ret.add(new CodeStudioTemplate.ListItem(getOrNullUnsafe(id)));
        return ret;
    }

    public CodeStudioTemplate getOrNullUnsafe(String id) {
        // Blank ids, ids containing a slash and ids starting with a dot give null before any path
        // is built from them. startBuild treats null as a missing template.
        if (StringUtils.isBlank(id) || id.contains("/") || id.startsWith(".")) return null;
        return TransactionContext.retrieve().readObjectUnsafe(FOLDER + "/" + id + ".json", CodeStudioTemplate.class);
    }

    public void save(CodeStudioTemplate template) {
        // The id must be one or more letters, digits, underscores, dots or hyphens and must not
        // start with a dot. For example, "my-tpl.v2" passes while ".x" and "a b" fail. Any id that
        // passes here also passes the read check in getOrNullUnsafe.
        if (template.id == null || !template.id.matches("[A-Za-z0-9_.-]+") || template.id.startsWith(".")) {
            throw ErrorContext.iaef("Invalid code studio template id: %s", template.id);
        }
        TransactionContext.retrieveWrite().writeObject(FOLDER + "/" + template.id + ".json", template);
    }

    /** The last build of the template's image; null if never built. */
    public CodeStudioTemplateBuildResults getLastBuild(String id) throws IOException {
        File f = buildFile(id);
        // No build file means the template was never built, and build then numbers the next image
        // 1.
        return f.isFile() ? JSON.parseFile(f, CodeStudioTemplateBuildResults.class) : null;
    }

    /** The container-exec config the template's studios run in. */
    public static ContainerExecRuntimeConfig getContainerConfig(CodeStudioTemplate template) {
        // The template's own config name wins. A blank one falls back to the general settings'
        // default. If that is null too, no lookup happens and the error below reports a null name.
        String name = StringUtils.defaultIfBlank(template.containerConfig, ContainerExecUtils.getSettings().defaultExecutionConfig);
        ContainerExecRuntimeConfig config = name == null ? null : ContainerExecUtils.getConfigOrNull(name);
        if (config == null) throw ErrorContext.iaef("No container-exec config '%s' for code studio template %s", name, template.id);
        return config;
    }

    /** Builds the template's image (and pushes it to its config's registry, if any), in the background. */
    public FutureResponse<CodeStudioTemplateBuildResults> startBuild(AuthCtx authCtx, String id, boolean withNoCache) throws Exception {
        // The template and its config are resolved before the future starts, so a missing template
        // (404) or unknown config fails the request itself rather than the background job.
        CodeStudioTemplate template = getOrNullUnsafe(id);
        if (template == null) throw new NotFoundException("Code studio template '" + id + "' doesn't exist");
        ContainerExecRuntimeConfig config = getContainerConfig(template);
        return futureService.runFuture(new SimpleFutureThread<CodeStudioTemplateBuildResults>(authCtx) {
            // One builder per build, shared by compute, which writes docker output into it, and
            // getLog, which readers of the future poll while the build runs.
            final DKUtils.SmartLogTailBuilder log = new DKUtils.SmartLogTailBuilder();

            @Override
            protected CodeStudioTemplateBuildResults compute() throws Exception {
                return build(template, config, withNoCache, log);
            }

            @Override
            public FuturePayload getPayload() {
                // Names the job and its target template for the list of running futures.
                FuturePayload p = FuturePayload.newSimple("build_code_studio_template", "Build code studio template " + template.getLabel());
                p.targets.add(new FuturePayload.FuturePayloadTarget(null, id, template.getLabel(), "CODE_STUDIO_TEMPLATE"));
                return p;
            }

            @Override
            public SmartLogTail getLog() {
                return log.get();
            }
        }, 0, new TypeToken<FutureResponse<CodeStudioTemplateBuildResults>>(){});
    }

    /**
     * Synchronized on the service, so builds run one at a time. This keeps two builds from reading
     * the same last build and both writing build number N+1, or from writing the same Dockerfile
     * directory at once.
     */
    private synchronized CodeStudioTemplateBuildResults build(CodeStudioTemplate template, ContainerExecRuntimeConfig config, boolean noCache,
            DKUtils.SmartLogTailBuilder log) throws Exception {
        CodeStudioTemplateBuildResults last = getLastBuild(template.id);
        CodeStudioTemplateBuildResults ret = new CodeStudioTemplateBuildResults();
        ret.templateId = template.id;
        // Counts on from the recorded build. For example, a last build number of 4 gives 5, and no
        // record gives 1.
        ret.buildNumber = last == null ? 1 : last.buildNumber + 1;
        // Lowercases the id and turns every character outside a-z, 0-9, underscore, dot and hyphen
        // into a hyphen. For example, id "My Tpl" at build 3 gives "dip-code-studio-my-tpl:r3".
        ret.imageTag = "dip-code-studio-" + template.id.toLowerCase().replaceAll("[^a-z0-9_.-]", "-") + ":r" + ret.buildNumber;
        // When the config gives back the local tag unchanged, the tag and push steps below are
        // skipped.
        ret.pullName = config.getPullName(ret.imageTag);
        ret.containerConfig = config.name;

        // The build context is one directory per template, reused by every build, and its
        // Dockerfile is overwritten each time.
        File dir = ApplicationConfigurator.getFile("code-studio-templates", template.id, "build");
        Files.createDirectories(dir.toPath());
        StringBuilder dockerfile = new StringBuilder("FROM ")
                .append(StringUtils.defaultIfBlank(template.baseImage, config.getPullName(ContainerExecUtils.BaseImageType.CONTAINER_EXEC.getLocalTag()))).append('\n');
        // Template lines are copied as written, one per line, between FROM and the added LABEL and
        // EXPOSE.
        for (String line : template.dockerfileLines) dockerfile.append(line).append('\n');
        // The label ties the image to its template id, and EXPOSE declares the template's port
        // (8080 unless set).
        dockerfile.append("LABEL dip.code-studio-template=\"").append(template.id).append("\"\nEXPOSE ").append(template.port).append('\n');
        Files.writeString(new File(dir, "Dockerfile").toPath(), dockerfile.toString());

        List<String> args = new ArrayList<>(List.of("build", "-t", ret.imageTag));
        if (noCache) args.add("--no-cache");
        args.add(dir.getAbsolutePath());
        // Docker output goes to the build's log, which getLog exposes.
        ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(args), log);
        ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Built image " + ret.imageTag, null));
        // The image is retagged to the pull name and pushed only when that name differs from the
        // local tag.
        if (!ret.pullName.equals(ret.imageTag)) {
            ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(List.of("tag", ret.imageTag, ret.pullName)), log);
            ContainerExecUtils.runOrFail(ContainerExecUtils.dockerCommand(List.of("push", ret.pullName)), log);
            ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Pushed image " + ret.pullName, null));
        }
        ret.builtOn = System.currentTimeMillis();
        // The record is written last, after every docker step has returned. A build that throws
        // earlier leaves the previous record in place, so its build number is used again next
        // time.
        Files.writeString(buildFile(template.id).toPath(), JSON.pretty(ret));
        logger.info("Built code studio template " + template.id + " as " + ret.imageTag);
        return ret;
    }

    private static File buildFile(String id) {
        // The record sits next to the build directory, in the same per-template folder of the data
        // directory.
        return ApplicationConfigurator.getFile("code-studio-templates", id, "build.json");
    }
}
