/*
 * Finds plugin macros on disk and runs them as background tasks. The list is rescanned from the
 * plugins' folders on every call, so getRunnable sees the current files, and canRun decides who
 * may start a macro. run merges parameters and settings on the calling thread, then hands a task
 * to the future service. The task's thread wipes the run's folder, starts the process and feeds it
 * its input, waits while a reader thread collects progress and the answer, then turns the answer
 * into a DSSRunnableResult. The task's cleanup kills the process and its children if they outlive
 * the run.
 */
package com.daltetra.dip.scheduler.runnables;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.plugins.IPluginsRegistryService.PluginSettings;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.InlineHtmlItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.InlineResultTableItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.JsonObjectItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.KeptFileItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.ManagedFolderFileItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem.UrlItem;
import com.daltetra.dip.scheduler.runnables.DSSRunnableResult.ResultType;
import com.daltetra.dip.scheduler.runnables.LoadedRunnable.RunnableDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext.SerializedThrowable;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

/**
 * The macros of the installed plugins, and their runs: each run is a background task that runs the
 * macro's Python class in a {@code python3} process, in the run's folder, through a small bridge script
 * (config as JSON on stdin; progress and result as JSON lines on stdout). Aborting the task kills the process.
 */
@Service
public class DSSRunnablesService {
    static DKULogger logger = DKULogger.getLogger("dku.runnables");

    @Autowired private PluginsLoadService pluginsLoadService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private FutureService futureService;
    @Autowired private RegularPluginsRegistryService registryService;

    /**
     * A folder counts only if it has both runnable.json and runnable.py; a descriptor that fails
     * to parse is logged and left out rather than failing the whole list.
     */
    public List<LoadedRunnable<?>> listRunnables() {
        List<LoadedRunnable<?>> ret = new ArrayList<>();
        for (InstalledPluginDesc plugin : pluginsLoadService.getLoadedPlugins()) {
            File[] folders = new File(plugin.folder, "python-runnables").listFiles(File::isDirectory);
            // listFiles gives null when the plugin has no python-runnables folder, which simply
            // means the plugin has no macros.
            if (folders == null) continue;
            for (File folder : folders) {
                File descFile = new File(folder, "runnable.json");
                if (!descFile.isFile() || !new File(folder, "runnable.py").isFile()) continue;
                try {
                    LoadedRunnable<RunnableDesc> r = new LoadedRunnable<>();
                    // Plugin p1 with folder clean gives pyrunnable_p1_clean, the key that
                    // getRunnable matches.
                    r.runnableType = "pyrunnable_" + plugin.desc.id + "_" + folder.getName();
                    r.ownerPluginId = plugin.desc.id;
                    r.folder = folder;
                    r.desc = JSON.parseFile(descFile, RunnableDesc.class);
                    ret.add(r);
                } catch (Exception e) {
                    logger.warn("Macro not loaded, unreadable " + descFile, e);
                }
            }
        }
        ret.sort(Comparator.comparing(r -> r.runnableType));
        return ret;
    }

    /**
     * Rescans the plugins and returns the first match; an unknown id raises NotFoundException
     * instead of returning null.
     */
    public LoadedRunnable<?> getRunnable(String runnableType) {
        return listRunnables().stream().filter(r -> r.runnableType.equals(runnableType)).findFirst()
                .orElseThrow(() -> new NotFoundException("Macro not found: " + runnableType));
    }

    /**
     * Admins may run anything. Others may never run a global-admin macro, and otherwise need every
     * listed privilege on the project, so a macro that lists none may be run by any user.
     */
    public boolean canRun(LoadedRunnable<?> runnable, AuthCtx authCtx, String projectKey) {
        if (authCtx.isAdmin()) return true;
        if (runnable.desc.requiresGlobalAdmin) return false;
        for (Privileges.ProjectLevelPrivilegeType p : runnable.desc.permissions) {
            if (!permissionsService.hasProjectPrivilege(authCtx, projectKey, p)) return false;
        }
        return true;
    }

    /** Starts the run; the macro gets the params and admin params as one config, and the plugin's settings (the project's over the instance's). */
    public FutureResponse<DSSRunnableResult> run(String runnableType, AuthCtx authCtx, String projectKey, JsonObject params,
                                                 JsonObject adminParams, File contextDir) throws Exception {
        LoadedRunnable<?> runnable = getRunnable(runnableType);
        // Params are copied before the admin params are added, so the caller's object is left
        // unchanged. JsonObject.add replaces an existing key, so admin params win: params {a:1}
        // with admin params {a:2} give {a:2}.
        JsonObject config = params.deepCopy();
        adminParams.entrySet().forEach(e -> config.add(e.getKey(), e.getValue()));
        // Instance-level settings (null project) are copied, then the project's top-level entries
        // replace theirs; nested objects are replaced whole, not merged.
        JsonObject pluginConfig = registryService.getSettings(null, runnable.ownerPluginId, PluginSettings.class).config.deepCopy();
        registryService.getSettings(projectKey, runnable.ownerPluginId, PluginSettings.class).config.entrySet().forEach(e -> pluginConfig.add(e.getKey(), e.getValue()));
        // Taken from the calling thread and cleared there, so that execute can set it on the
        // task's thread.
        ComputeResourceUsageContext usageContext = CurrentComputeResourceUsageContext.getAndClear();
        return futureService.runFuture(new FutureThread<DSSRunnableResult>(authCtx) {
            // Written by the task's thread and read by postRunCleanup, which may run on another
            // thread.
            private volatile Process process;
            private DSSRunnableResult result;

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("run_macro", "Macro " + runnable.desc.meta.label);
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, runnable.runnableType, runnable.desc.meta.label, "RUNNABLE"));
                return fp;
            }

            @Override
            public void execute() throws Exception {
                if (usageContext != null) CurrentComputeResourceUsageContext.setInCurrentThread(usageContext);
                // Emptying and recreating the folder means only this run's files and log are in it
                // afterwards.
                FileUtils.deleteQuietly(contextDir);
                FileUtils.forceMkdir(contextDir);
                String bridge;
                try (InputStream in = DSSRunnablesService.class.getResourceAsStream("/runnables/runnable_bridge.py")) {
                    bridge = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                File log = new File(contextDir, "run.log");
                // Runs in the run's folder, so relative paths the macro writes land there; stderr
                // goes to run.log, and stdout stays piped for the reader.
                process = new ProcessBuilder("python3", "-c", bridge).directory(contextDir)
                        .redirectError(ProcessBuilder.Redirect.to(log)).start();

                JsonObject input = new JsonObject();
                input.addProperty("codeFile", new File(runnable.folder, "runnable.py").getAbsolutePath());
                input.addProperty("projectKey", projectKey);
                input.add("config", config);
                input.add("pluginConfig", pluginConfig);
                // Closing the stream gives the process end of input after the config.
                try (OutputStream os = process.getOutputStream()) {
                    os.write(JSON.json(input).getBytes(StandardCharsets.UTF_8));
                }

                // The reader keeps the last progress and the answer; this thread waits, so that an abort interrupts it
                JsonObject[] answer = new JsonObject[1];
                double[] progress = new double[1];
                Thread reader = new Thread(() -> {
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                        for (String line = r.readLine(); line != null; line = r.readLine()) {
                            // Lines that are not JSON objects, such as the macro's own prints, are
                            // skipped.
                            if (!line.startsWith("{")) continue;
                            JsonObject o = JSON.parse(line, JsonObject.class);
                            // Any object with progress updates the fraction; any other object
                            // becomes the answer, so the last one printed wins.
                            if (o.has("progress")) progress[0] = o.get("progress").getAsDouble(); else answer[0] = o;
                        }
                    } catch (Exception e) {
                        // A read error only ends the reader; a missing answer then shows up as a
                        // process failure.
                        logger.debug("Macro output closed", e);
                    }
                });
                reader.start();
                // Polls every 100 ms and publishes the latest progress; waitFor is interruptible,
                // so an abort ends the wait with an InterruptedException, and the progress state
                // is still popped.
                try (AutocloseableFutureProgressState s = FutureProgress.pushAutoCloseableState("Running macro " + runnable.runnableType)) {
                    while (!process.waitFor(100, TimeUnit.MILLISECONDS)) FutureProgress.updateState(progress[0]);
                }
                // Joined after exit so that every output line has been read before the answer is
                // looked at.
                reader.join();
                int rc = process.exitValue();

                result = new DSSRunnableResult();
                result.type = runnable.desc.resultType;
                // With no answer, the failure carries the exit code and the whole run.log; for
                // code 1 the message says the process ended with code 1 and no result.
                if (answer[0] == null) {
                    String stderr = log.isFile() ? Files.readString(log.toPath(), StandardCharsets.UTF_8) : "";
                    result.failure = new SerializedThrowable("ProcessFailure", "The macro's process ended with code " + rc + " and no result", stderr);
                } else if (answer[0].has("error")) {
                    // An error from the macro is reported even when the result type is NONE.
                    result.error = JSON.parse(answer[0].get("error"), SerializedThrowable.class);
                } else if (result.type == null || result.type == ResultType.NONE) {
                    // A NONE macro that answered without error yields no result object at all, so
                    // getResult returns null.
                    result = null;
                } else {
                    result.data = toData(result.type, answer[0].get("result"));
                }
                ComputeResourceUsageContext.reportAndClear("macro " + runnable.runnableType + " ran");
            }

            /** The macro's returned value as data of its result type. */
            private ReportTargetItem toData(ResultType type, JsonElement value) {
                // A missing value or JSON null gives null data, not an error.
                if (value == null || value.isJsonNull()) return null;
                switch (type) {
                    case HTML:
                        return new InlineHtmlItem(value.getAsString());
                    case URL:
                        return new UrlItem(value.getAsString());
                    case JSON_OBJECT:
                        return new JsonObjectItem(value.getAsJsonObject());
                    case RESULT_TABLE:
                        return new InlineResultTableItem(value.getAsJsonObject());
                    case FOLDER_FILE:
                        JsonObject o = value.getAsJsonObject();
                        // Example: {folderId: f1, itemPath: out.csv} from a run in project P gives
                        // the item (P, f1, out.csv).
                        String pk = o.has("projectKey") ? o.get("projectKey").getAsString() : projectKey;
                        return new ManagedFolderFileItem(pk, o.get("folderId").getAsString(), o.get("itemPath").getAsString());
                    case FILE:
                        File f = new File(value.getAsString());
                        // With the run's folder at /d/run, /d/run/out/r.pdf becomes out/r.pdf; a
                        // relative path is already relative to that working folder and is kept.
                        String path = f.isAbsolute() ? contextDir.getAbsoluteFile().toPath().relativize(f.toPath()).toString() : f.getPath();
                        // The descriptor's mime type wins; otherwise the type is guessed from the
                        // file name's extension.
                        String mimeType = runnable.desc.mimeType != null ? runnable.desc.mimeType : DKUtils.guessMimeTypeFromExtension(f.getName());
                        return new KeptFileItem(path, mimeType);
                    default:
                        return null;
                }
            }

            @Override
            public DSSRunnableResult getResult() {
                return result;
            }

            @Override
            public void postRunCleanup() {
                // Read once so the check and the kill use the same process; before the process
                // starts it is null and nothing is done.
                Process p = process;
                if (p != null && p.isAlive()) {
                    // Children are listed and killed while the parent still runs, so processes the
                    // macro started are reached through it.
                    p.descendants().forEach(ProcessHandle::destroyForcibly);
                    p.destroyForcibly();
                }
            }
        }, 0, new TypeToken<FutureResponse<DSSRunnableResult>>() {});
    }
}
