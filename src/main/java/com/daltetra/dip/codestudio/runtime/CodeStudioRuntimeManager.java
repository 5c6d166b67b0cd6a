/*
 * Drives code studio pods and the two-way file sync between a studio's workspace and the project.
 * restart and stop run as background futures that call kubectl, and each ends by calling getState,
 * which runs kubectl synchronously. Sync works per zone on sorted maps from relative path to UTF-8
 * text. projectFiles reads the project side in a transaction, workspaceFiles reads the disk, and
 * readSync and writeSync keep the baseline. checkConflictsFromCodeStudio compares all three maps.
 * After copying, both pull and push rewrite the baseline, so the side that was copied becomes the
 * new reference point.
 */
package com.daltetra.dip.codestudio.runtime;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.object.CodeStudioObjectsService;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

/**
 * Starts and stops code studios as Kubernetes pods (through kubectl), and syncs files between a
 * studio's workspace and the project. Zones: {@code project_lib_versioned} (the project's library,
 * {@code lib/}) and {@code code_studio_versioned} (the studio's own folder of the project,
 * {@code code-studios/<id>/}); each is the folder of that name in the workspace. The hashes of the
 * files at the last sync ({@code .sync/<zone>.json} of the workspace) tell which side changed a file. A started pod
 * gets the secret of an API ticket of the user who started it in {@code DIP_API_TICKET}, revoked when it stops.
 */
@Service
public class CodeStudioRuntimeManager {
    static DKULogger logger = DKULogger.getLogger("dku.codestudios.runtime");

    @Autowired private TransactionService transactionService;
    @Autowired private FutureService futureService;
    @Autowired private CodeStudioTemplatesService codeStudioTemplatesService;
    @Autowired private APITicketService apiTicketService;

    /** The API tickets of the started studios, by {@code PROJECTKEY.id}. */
    private final Map<String, APITicketService.Ticket> tickets = new ConcurrentHashMap<>();

    /**
     * Result of restart: the state read after the apply, plus kubectl's output as a success
     * message.
     */
    public static class CodeStudioStartStopResult {
        public CodeStudioRuntime.CodeStudioUIState state;
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * Each list holds relative paths in sorted order, because they are collected by walking a
     * TreeMap.
     */
    public static class ZoneConflicts {
        public List<String> changedInCodeStudio = new ArrayList<>();
        public List<String> changedInProject = new ArrayList<>();
        /** Files changed on both sides, differently. */
        public List<String> conflicts = new ArrayList<>();
    }

    public static class CheckConflictsResponse {
        public Map<String, ZoneConflicts> zones = new LinkedHashMap<>();
        /**
         * True when at least one zone has a conflict.
         */
        public boolean hasConflicts;
    }

    public static class PushedToCodeStudioSummary {
        public String zone;
        public List<String> pushed = new ArrayList<>();
        public List<String> removed = new ArrayList<>();
    }

    /**
     * Fails with an error naming both ids when the template no longer exists. The config supplies
     * the Kubernetes namespace that every kubectl call below uses.
     */
    private ContainerExecRuntimeConfig getConfig(CodeStudioObject cs) {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(cs.templateId);
            if (template == null) throw ErrorContext.iaef("Template %s of code studio %s does not exist", cs.templateId, cs.id);
            return CodeStudioTemplatesService.getContainerConfig(template);
        }
    }

    /**
     * Returns kubectl's exit code and output; callers check rv and err themselves.
     */
    private static DKUtils.ExecutionResults kubectl(List<String> args) throws IOException, InterruptedException {
        return DKUtils.execAndGetResults(ContainerExecUtils.kubectlCommand(null, args));
    }

    public CodeStudioRuntime.CodeStudioUIState getState(AuthCtx authCtx, CodeStudioObject cs) throws Exception {
        ContainerExecRuntimeConfig config = getConfig(cs);
        CodeStudioRuntime.CodeStudioUIState ret = new CodeStudioRuntime.CodeStudioUIState();
        ret.projectKey = cs.projectKey;
        ret.codeStudioId = cs.id;
        ret.podName = CodeStudioRuntime.podName(cs);
        ret.namespace = config.kubernetesNamespace;
        // A missing pod is not an error: stderr containing NotFound returns the default snapshot,
        // whose state is STOPPED and whose phase and image are null.
        DKUtils.ExecutionResults r = kubectl(List.of("get", "pod", ret.podName, "-n", ret.namespace, "-o", "json"));
        if (r.rv != 0) {
            if (r.err.contains("NotFound")) return ret;
            throw new IOException("Cannot get the state of code studio " + cs.id + ": " + r.err.trim());
        }
        JsonObject pod = JsonParser.parseString(r.out).getAsJsonObject();
        // A pod with no status or phase yet gives a null phase, which fromPhase maps to STOPPED.
        ret.phase = pod.has("status") && pod.getAsJsonObject("status").has("phase") ? pod.getAsJsonObject("status").get("phase").getAsString() : null;
        // Image of the first container, which is the only container in the manifest that restart
        // applies.
        ret.image = pod.getAsJsonObject("spec").getAsJsonArray("containers").get(0).getAsJsonObject().get("image").getAsString();
        ret.state = CodeStudioRuntime.fromPhase(ret.phase);
        return ret;
    }

    /** (Re)starts the studio's pod on the last image built from its template. */
    public FutureResponse<CodeStudioStartStopResult> restart(AuthCtx authCtx, CodeStudioObject cs) throws Exception {
        // getConfig already fails when the template is missing, so template is non-null here.
        // Config and template are read on the caller's thread and captured by the future, while
        // the last build is read inside it.
        ContainerExecRuntimeConfig config = getConfig(cs);
        CodeStudioTemplate template = codeStudioTemplatesService.getOrNullUnsafe(cs.templateId);
        return futureService.runFuture(new SimpleFutureThread<CodeStudioStartStopResult>(authCtx) {
            @Override
            protected CodeStudioStartStopResult compute() throws Exception {
                CodeStudioTemplatesService.CodeStudioTemplateBuildResults build = codeStudioTemplatesService.getLastBuild(cs.templateId);
                if (build == null) throw ErrorContext.iaef("Code studio template %s is not built", cs.templateId);
                String pod = CodeStudioRuntime.podName(cs);
                // Deleting the old pod first lets restart also act as a start; the result is
                // ignored, so a missing pod does not matter. By default kubectl delete waits until
                // the pod is removed, so the apply below does not clash with the old name.
                kubectl(List.of("delete", "pod", pod, "-n", config.kubernetesNamespace));
                // The previous ticket is revoked before a new one is made, so the map holds at
                // most one ticket per studio.
                revokeTicket(cs);
                APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "Code studio " + cs.projectKey + "." + cs.id, cs);
                // Keyed as PROJECTKEY.id, e.g. SALES.ab12cd34, which is the same key revokeTicket
                // removes.
                tickets.put(cs.projectKey + "." + cs.id, ticket);
                File workspace = CodeStudioObjectsService.getWorkspace(cs.projectKey, cs.id);
                // The workspace must exist on this host because it is mounted into the pod as a
                // hostPath volume.
                Files.createDirectories(workspace.toPath());
                // Built from maps and turned into a JsonObject so it can be written out with
                // toString. The pod is labelled with project key and studio id, exposes the
                // template's port, and mounts the workspace at /home/dip/workspace.
                JsonObject manifest = JSON.parse(JSON.json(Map.of("apiVersion", "v1", "kind", "Pod",
                        "metadata", Map.of("name", pod, "namespace", config.kubernetesNamespace,
                                "labels", Map.of("dip-project", cs.projectKey, "dip-code-studio", cs.id)),
                        "spec", Map.of("restartPolicy", "Always",
                                "containers", List.of(Map.of("name", "code-studio", "image", build.pullName,
                                        "ports", List.of(Map.of("containerPort", template.port)),
                                        "env", List.of(Map.of("name", "DIP_PROJECT_KEY", "value", cs.projectKey), Map.of("name", "DIP_CODE_STUDIO_ID", "value", cs.id),
                                                Map.of("name", "DIP_API_TICKET", "value", ticket.getSecret())),
                                        "volumeMounts", List.of(Map.of("name", "workspace", "mountPath", "/home/dip/workspace")))),
                                "volumes", List.of(Map.of("name", "workspace", "hostPath", Map.of("path", workspace.getAbsolutePath())))))), JsonObject.class);
                CodeStudioStartStopResult ret = new CodeStudioStartStopResult();
                // kubectl apply -f reads the manifest from a temporary file, which AutoDelete
                // closes when the block ends, whether the apply succeeds or not.
                try (AutoDelete f = DSSTempUtils.getTempFile("code-studios", "pod", "json")) {
                    Files.writeString(f.toPath(), manifest.toString());
                    // Unlike kubectl() above, runOrFail throws on a failed apply, so the whole
                    // future fails.
                    DKUtils.ExecutionResults r = ContainerExecUtils.runOrFail(ContainerExecUtils.kubectlCommand(null, List.of("apply", "-f", f.getAbsolutePath())), null);
                    ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Started code studio " + cs.id, r.out.trim()));
                }
                // The state is read right after the apply, so it may still be STARTING (phase
                // Pending).
                ret.state = CodeStudioRuntimeManager.this.getState(authCtx, cs);
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                // The studio's name is appended to the display name, e.g. "Restart code studio My
                // studio".
                return payload("restart_code_studio", "Restart code studio ", cs);
            }
        }, 0, new TypeToken<FutureResponse<CodeStudioStartStopResult>>(){});
    }

    /** Stops the studio's pod; {@code reason} is logged (null from the API). */
    public FutureResponse<CodeStudioRuntime.CodeStudioUIState> stop(AuthCtx authCtx, CodeStudioObject cs, String reason) throws Exception {
        ContainerExecRuntimeConfig config = getConfig(cs);
        return futureService.runFuture(new SimpleFutureThread<CodeStudioRuntime.CodeStudioUIState>(authCtx) {
            @Override
            protected CodeStudioRuntime.CodeStudioUIState compute() throws Exception {
                logger.info("Stopping code studio " + cs.projectKey + "." + cs.id + (reason == null ? "" : " (" + reason + ")"));
                DKUtils.ExecutionResults r = kubectl(List.of("delete", "pod", CodeStudioRuntime.podName(cs), "-n", config.kubernetesNamespace));
                // A pod that is already gone counts as stopped. Any other kubectl failure fails
                // the future before the ticket is revoked.
                if (r.rv != 0 && !r.err.contains("NotFound")) throw new IOException("Cannot stop code studio " + cs.id + ": " + r.err.trim());
                revokeTicket(cs);
                // The state is read after the delete; preDelete_NT polls this future until it is
                // no longer alive.
                return CodeStudioRuntimeManager.this.getState(authCtx, cs);
            }

            @Override
            public FuturePayload getPayload() {
                return payload("stop_code_studio", "Stop code studio ", cs);
            }
        }, 0, new TypeToken<FutureResponse<CodeStudioRuntime.CodeStudioUIState>>(){});
    }

    private void revokeTicket(CodeStudioObject cs) {
        // remove takes the ticket out of the concurrent map atomically, so even when stop and
        // restart overlap, each ticket is revoked at most once.
        APITicketService.Ticket ticket = tickets.remove(cs.projectKey + "." + cs.id);
        if (ticket != null) apiTicketService.revokeTicket(ticket);
    }

    /**
     * Describes the future for job listings and targets it at the studio by project key, id and
     * name.
     */
    static FuturePayload payload(String action, String displayName, CodeStudioObject cs) {
        FuturePayload p = FuturePayload.newSimple(action, displayName + cs.name);
        p.targets.add(new FuturePayload.FuturePayloadTarget(cs.projectKey, cs.id, cs.name, "CODE_STUDIO"));
        return p;
    }

    /**
     * Sync requires a running pod. Any other state, STARTING included, is refused with that state
     * in the message.
     */
    private void checkRunning(AuthCtx authCtx, CodeStudioObject cs) throws Exception {
        CodeStudioRuntime.State state = getState(authCtx, cs).state;
        if (state != CodeStudioRuntime.State.RUNNING) throw ErrorContext.iaef("Code studio %s is not running (%s)", cs.id, state);
    }

    /**
     * Maps a zone to its folder in the project, e.g. zone code_studio_versioned of studio ab12cd34
     * in SALES gives projects/SALES/code-studios/ab12cd34. Any other zone name is refused.
     */
    static String projectPath(CodeStudioObject cs, String zone) {
        switch (zone) {
            case "project_lib_versioned": return "projects/" + cs.projectKey + "/lib";
            case "code_studio_versioned": return "projects/" + cs.projectKey + "/code-studios/" + cs.id;
            default: throw ErrorContext.iaef("Unknown zone: %s", zone);
        }
    }

    /** The zone's files in the project, by path relative to the zone. */
    static Map<String, String> projectFiles(Transaction t, String root) {
        Map<String, String> ret = new TreeMap<>();
        // An entry that reads as a string is a file. A null read is taken as a folder and recursed
        // into, with its files keyed as name/child.
        for (String name : t.listNames(root)) {
            String content = t.readStringUnsafe(root + "/" + name);
            if (content != null) ret.put(name, content);
            else projectFiles(t, root + "/" + name).forEach((k, v) -> ret.put(name + "/" + k, v));
        }
        return ret;
    }

    /**
     * A missing zone folder gives an empty map, which the sync code then reads as every baseline
     * file having been deleted in the studio.
     */
    static Map<String, String> workspaceFiles(File dir) throws IOException {
        Map<String, String> ret = new TreeMap<>();
        if (!dir.isDirectory()) return ret;
        try (Stream<java.nio.file.Path> s = Files.walk(dir.toPath())) {
            // Only regular files are read, and symbolic links are skipped rather than followed.
            // Keys are relative and always use '/', e.g. sub/mod.py.
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) s.filter(x -> Files.isRegularFile(x, LinkOption.NOFOLLOW_LINKS))::iterator) {
                // Every file is read as UTF-8 text; a file that is not valid UTF-8 makes the whole
                // read throw.
                ret.put(dir.toPath().relativize(p).toString().replace(File.separatorChar, '/'), Files.readString(p, StandardCharsets.UTF_8));
            }
        }
        return ret;
    }

    static File syncFile(CodeStudioObject cs, String zone) {
        // For example <workspace>/.sync/project_lib_versioned.json. It lies outside the zone
        // folders, so reading a zone never picks it up.
        return new File(CodeStudioObjectsService.getWorkspace(cs.projectKey, cs.id), ".sync/" + zone + ".json");
    }

    static Map<String, String> readSync(CodeStudioObject cs, String zone) throws IOException {
        File f = syncFile(cs, zone);
        // No sync file yet, as before the first push or pull, means an empty baseline, so every
        // existing file on either side counts as changed.
        return f.isFile() ? JSON.parse(Files.readString(f.toPath()), new TypeToken<Map<String, String>>(){}) : new TreeMap<>();
    }

    static void writeSync(CodeStudioObject cs, String zone, Map<String, String> files) throws IOException {
        // Only hashes are stored, keyed by relative path and sorted by the TreeMap.
        Map<String, String> hashes = new TreeMap<>();
        files.forEach((k, v) -> hashes.put(k, hash(v)));
        File f = syncFile(cs, zone);
        Files.createDirectories(f.getParentFile().toPath());
        Files.writeString(f.toPath(), JSON.pretty(hashes));
    }

    /**
     * Hex of SHA-256 over the UTF-8 bytes. A null input stays null, so a file absent on one side
     * compares equal to a file absent from the baseline.
     */
    static String hash(String content) {
        if (content == null) return null;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to support SHA-256, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    public CheckConflictsResponse checkConflictsFromCodeStudio(AuthCtx authCtx, CodeStudioObject cs, List<String> zones) throws Exception {
        checkRunning(authCtx, cs);
        CheckConflictsResponse ret = new CheckConflictsResponse();
        for (String zone : zones) {
            Map<String, String> project;
            // Each zone's project side is read in its own read transaction.
            try (Transaction t = transactionService.beginRead()) {
                project = projectFiles(t, projectPath(cs, zone));
            }
            Map<String, String> studio = workspaceFiles(new File(CodeStudioObjectsService.getWorkspace(cs.projectKey, cs.id), zone));
            Map<String, String> synced = readSync(cs, zone);
            ZoneConflicts zc = new ZoneConflicts();
            // Union of the paths from project, studio and baseline, so additions and deletions on
            // any side are all checked.
            TreeMap<String, Boolean> all = new TreeMap<>();
            Stream.of(project.keySet(), studio.keySet(), synced.keySet()).flatMap(java.util.Set::stream).forEach(k -> all.put(k, true));
            for (String file : all.keySet()) {
                // A side counts as changed when its hash differs from the baseline. For example, a
                // baseline file deleted in the studio hashes to null and so counts as changed in
                // the studio.
                boolean inStudio = !java.util.Objects.equals(hash(studio.get(file)), synced.get(file));
                boolean inProject = !java.util.Objects.equals(hash(project.get(file)), synced.get(file));
                if (inStudio) zc.changedInCodeStudio.add(file);
                if (inProject) zc.changedInProject.add(file);
                // Changing both sides to the same content is not a conflict, e.g. the same edit
                // made in both places, or the file deleted on both sides.
                if (inStudio && inProject && !java.util.Objects.equals(studio.get(file), project.get(file))) zc.conflicts.add(file);
            }
            ret.hasConflicts |= !zc.conflicts.isEmpty();
            ret.zones.put(zone, zc);
        }
        return ret;
    }

    /** Copies the zone's files the studio changed since the last sync into the project, in one commit; force: the studio's side wins conflicts. */
    public void pullBundleFromCodeStudio(AuthCtx authCtx, String zone, CodeStudioObject cs, boolean force) throws Exception {
        // Checks conflicts, and that the pod is running, before anything is written. With force,
        // conflicts are ignored and the studio's version is written.
        CheckConflictsResponse conflicts = checkConflictsFromCodeStudio(authCtx, cs, List.of(zone));
        if (conflicts.hasConflicts && !force) {
            throw ErrorContext.iaef("Files changed both in the code studio and in the project: %s", conflicts.zones.get(zone).conflicts);
        }
        String root = projectPath(cs, zone);
        // The workspace and baseline are read again here, after the check, so the copy uses what
        // is on disk at this point.
        Map<String, String> studio = workspaceFiles(new File(CodeStudioObjectsService.getWorkspace(cs.projectKey, cs.id), zone));
        Map<String, String> synced = readSync(cs, zone);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The project side is read again inside the write transaction, so comparisons use the
            // state this commit builds on.
            Map<String, String> project = projectFiles(t, root);
            int changes = 0;
            for (Map.Entry<String, String> e : studio.entrySet()) {
                // A studio file is skipped when the project already has the same content, or when
                // its hash matches the baseline, meaning the studio did not change it. A file
                // edited only in the project therefore keeps the project's version.
                if (e.getValue().equals(project.get(e.getKey())) || hash(e.getValue()).equals(synced.get(e.getKey()))) continue;
                t.writeString(root + "/" + e.getKey(), e.getValue());
                changes++;
            }
            // A project file is deleted only when the studio lacks it and the baseline has it,
            // meaning the studio deleted it. Files added in the project since the last sync
            // survive.
            for (String file : project.keySet()) {
                if (!studio.containsKey(file) && synced.containsKey(file)) {
                    t.delete(root + "/" + file);
                    changes++;
                }
            }
            // Nothing is committed when there are no changes. The message gives the count, zone,
            // studio name and PROJECTKEY.id.
            if (changes > 0) t.commitV("Pulled %d file(s) of zone %s from code studio %s (%s.%s)", changes, zone, cs.name, cs.projectKey, cs.id);
        }
        // Reached only when the transaction block ends without throwing. The baseline becomes the
        // studio's files as read before the transaction, and it is written even when nothing
        // changed.
        writeSync(cs, zone, studio);
    }

    /** Copies the zone's files from the project into the studio; files it had from an earlier sync that the project no longer has are removed. */
    public PushedToCodeStudioSummary pushBundleToCodeStudio(AuthCtx authCtx, String zone, CodeStudioObject cs) throws Exception {
        // Unlike pull, push runs no conflict check, so project content overwrites studio edits to
        // the same file.
        checkRunning(authCtx, cs);
        Map<String, String> project;
        try (Transaction t = transactionService.beginRead()) {
            project = projectFiles(t, projectPath(cs, zone));
        }
        File dir = new File(CodeStudioObjectsService.getWorkspace(cs.projectKey, cs.id), zone);
        Map<String, String> studio = workspaceFiles(dir);
        Map<String, String> synced = readSync(cs, zone);
        PushedToCodeStudioSummary ret = new PushedToCodeStudioSummary();
        ret.zone = zone;
        for (Map.Entry<String, String> e : project.entrySet()) {
            // Files the studio already holds with identical content are neither rewritten nor
            // reported.
            if (e.getValue().equals(studio.get(e.getKey()))) continue;
            File f = new File(dir, e.getKey());
            Files.createDirectories(f.getParentFile().toPath());
            // A symbolic link at the target is removed first, so the content goes into a new
            // regular file instead of through the link.
            if (Files.isSymbolicLink(f.toPath())) Files.delete(f.toPath());
            Files.writeString(f.toPath(), e.getValue());
            ret.pushed.add(e.getKey());
        }
        // A studio file is removed only when the project lacks it and the baseline has it. Files
        // created in the studio since the last sync are kept.
        for (String file : studio.keySet()) {
            if (!project.containsKey(file) && synced.containsKey(file)) {
                Files.delete(new File(dir, file).toPath());
                ret.removed.add(file);
            }
        }
        // The new baseline is the project's files, so studio-only files that were kept show as
        // changed in the studio on the next check.
        writeSync(cs, zone, project);
        return ret;
    }
}
