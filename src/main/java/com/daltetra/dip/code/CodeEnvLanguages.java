/*
 * Defines the two code env languages and installs or removes a Jupyter kernel spec for each pair
 * of language and container-exec config. installJupyterSupport and removeJupyterSupport both build
 * the same background future. That future walks every configured config and every language, writes
 * or deletes kernels/<kernel name>/kernel.json under the data directory, and records one success
 * message per kernel. kernelName decides the folder of each kernel, and kernelSpec decides its
 * launch command and metadata.
 */
package com.daltetra.dip.code;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;

/**
 * The languages of code environments, and the Jupyter kernels that run them in containers: one
 * kernel spec per language and container-exec config, in {@code jupyter-run/jupyter/kernels/} of
 * the data directory.
 */
public enum CodeEnvLanguages {
    /**
     * The first value is the Jupyter language name written into the kernel spec; the second is the
     * prefix of the kernel folder name.
     */
    PYTHON("python", "py"), R("R", "r");

    private final String jupyterLanguage;
    private final String prefix;

    CodeEnvLanguages(String jupyterLanguage, String prefix) {
        this.jupyterLanguage = jupyterLanguage;
        this.prefix = prefix;
    }

    static File kernelsDir() {
        return ApplicationConfigurator.getFile("jupyter-run", "jupyter", "kernels");
    }

    String kernelName(ContainerExecRuntimeConfig config) {
        // Characters other than letters, digits, underscore, dot and dash become underscores. For
        // R, config "GPU pool/1" gives "r-dku-container-GPU_pool_1". Two config names that differ
        // only in such characters share one folder.
        return prefix + "-dku-container-" + config.name.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    public static SimpleFutureThread<CodeEnvModel.EnvUpdateResult> installJupyterSupport(AuthCtx authCtx) {
        return future(authCtx, true);
    }

    public static SimpleFutureThread<CodeEnvModel.EnvUpdateResult> removeJupyterSupport(AuthCtx authCtx) {
        return future(authCtx, false);
    }

    /**
     * The install flag chooses the branch inside compute and also the payload's identifier and
     * label.
     */
    private static SimpleFutureThread<CodeEnvModel.EnvUpdateResult> future(AuthCtx authCtx, boolean install) {
        return new SimpleFutureThread<>(authCtx) {
            @Override
            protected CodeEnvModel.EnvUpdateResult compute() throws Exception {
                CodeEnvModel.EnvUpdateResult ret = new CodeEnvModel.EnvUpdateResult();
                // The config list is read when the future runs, not when it is built.
                for (ContainerExecRuntimeConfig config : ContainerExecUtils.getSettings().executionConfigs) {
                    for (CodeEnvLanguages lang : values()) {
                        File dir = new File(kernelsDir(), lang.kernelName(config));
                        if (install) {
                            // createDirectories succeeds when the folder already exists, so a
                            // second install just rewrites kernel.json.
                            Files.createDirectories(dir.toPath());
                            Files.writeString(new File(dir, "kernel.json").toPath(), lang.kernelSpec(config).toString());
                        } else {
                            // Removal recomputes folder names from the current configs, so it only
                            // reaches kernels of configs that are still defined.
                            FileUtils.deleteDirectory(dir);
                        }
                        // Any exception from a write or delete ends compute before the remaining
                        // kernels are handled. Otherwise every kernel gets one message.
                        ret.messages.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null,
                                (install ? "Installed" : "Removed") + " kernel " + dir.getName(), null));
                    }
                }
                return ret;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple(install ? "install_jupyter_support" : "remove_jupyter_support",
                        (install ? "Install" : "Remove") + " Jupyter support of containers");
            }
        };
    }

    /** The kernel runs the language's kernel process in a container of the config. */
    JsonObject kernelSpec(ContainerExecRuntimeConfig config) {
        // {connection_file} is left in place for Jupyter to fill in. Python starts
        // ipykernel_launcher, and R starts IRkernel with the file after --args.
        List<String> argv = this == PYTHON ? List.of("python3", "-m", "ipykernel_launcher", "-f", "{connection_file}")
                : List.of("R", "--slave", "-e", "IRkernel::main()", "--args", "{connection_file}");
        // The display name combines the constant and the config, such as "PYTHON in containers
        // (gpu)". The metadata carries the config's name and type.
        return JSON.toJsonObject(Map.of("display_name", name() + " in containers (" + config.name + ")", "language", jupyterLanguage, "argv", argv,
                "metadata", Map.of("containerConfig", config.name, "containerType", config.type.name())));
    }
}
