/*
 * Tests the admin code-env routes by building real virtual environments under DIP_HOME/code-envs.
 * The start method creates ce1 once, and the tests share that env and change it: its spec, its
 * Jupyter kernel, its usages and its permissions. createGetListAndDelete makes and removes its own
 * ce2. The helpers ok and create fail a test on any non-200 status or on a job error flag, and
 * they print the body so the server's message is visible. Further tests cover interpreters that
 * are not installed, internal env creation, bad names and kinds, and the preset requirements
 * generator, which runs as a separate JVM.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

/** Makes real Python virtual environments with the machine's python3, asking pip for no package. */
class PublicAPICodeEnvsControllerTest {
    static final String A = "/publicapi/admin/code-envs/";
    /**
     * Sent as the creation body, it turns off both core packages and Jupyter support, which is why
     * the mandatory package list is empty and why Jupyter activation only warns.
     */
    static final String NO_PACKAGES = "{\"installCorePackages\":false,\"installJupyterSupport\":false}";
    static String userKey;
    /**
     * Read from DIP_HOME; if that variable is unset, new File(null) throws NullPointerException
     * inside start.
     */
    static File home;

    /**
     * Passing r.body() as the failure message shows the server's error text, and returning r lets
     * callers chain .json() or .body().
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    /** Creates the env and checks that the job ended without error. */
    static JsonObject create(String name) throws Exception {
        // HTTP 200 alone is not enough, because the job's outcome sits in result.messages.error
        // and is checked separately here.
        JsonObject res = ok(call("POST", A + "python/" + name, adminKey(), NO_PACKAGES)).json().getAsJsonObject("result");
        assertFalse(res.getAsJsonObject("messages").get("error").getAsBoolean(), res.toString());
        return res;
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        home = new File(System.getenv("DIP_HOME"));
        userKey = BackendHarness.createUserWithKey("codeenv-user");
        // ce1 is shared by the other tests, so it is made only once.
        create("ce1");
    }

    @Test
    void createGetListAndDelete() throws Exception {
        JsonObject res = create("ce2");
        File dir = new File(home, "code-envs/python/ce2");
        // The reported path must be the absolute DIP_HOME/code-envs/python/<name>.
        assertEquals(dir.getAbsolutePath(), res.get("path").getAsString());
        // An executable bin/python and a pyvenv.cfg file show that a real virtual environment was
        // created.
        assertTrue(new File(dir, "bin/python").canExecute() && new File(dir, "pyvenv.cfg").isFile());

        JsonObject env = ok(call("GET", A + "python/ce2", adminKey(), null)).json();
        assertEquals("DESIGN_MANAGED", env.getAsJsonObject("desc").get("deploymentMode").getAsString());
        assertEquals("", env.get("mandatoryPackageList").getAsString());
        assertTrue(env.has("actualPackageList"));
        // The listing is checked as raw text for the env's name.
        assertTrue(ok(call("GET", A, adminKey(), null)).body().contains("\"envName\":\"ce2\""));

        // Deletion returns the same result/messages shape; the directory must then be gone and a
        // GET must give 404.
        assertFalse(ok(call("DELETE", A + "python/ce2", adminKey(), null)).json().getAsJsonObject("result")
                .getAsJsonObject("messages").get("error").getAsBoolean());
        assertFalse(dir.exists());
        assertEquals(404, call("GET", A + "python/ce2", adminKey(), null).status());
    }

    @Test
    void updateSpecAndPackages() throws Exception {
        JsonObject env = ok(call("GET", A + "python/ce1", adminKey(), null)).json();
        // The full object is read, changed and sent back by PUT, so every field the test does not
        // touch keeps its value.
        env.addProperty("specPackageList", "# none yet\n");
        env.getAsJsonObject("desc").addProperty("owner", "someone");
        JsonObject saved = ok(call("PUT", A + "python/ce1", adminKey(), env.toString())).json();
        assertEquals("# none yet\n", saved.get("specPackageList").getAsString());
        assertEquals("someone", saved.getAsJsonObject("desc").get("owner").getAsString());

        // A POST with no body runs the package update; its result carries the logName that is used
        // to fetch the log.
        JsonObject res = ok(call("POST", A + "python/ce1/packages", adminKey(), null)).json().getAsJsonObject("result");
        assertFalse(res.getAsJsonObject("messages").get("error").getAsBoolean(), res.toString());
        String log = ok(call("GET", A + "python/ce1/logs/" + res.get("logName").getAsString(), adminKey(), null)).body();
        // pip's --no-index flag in the log shows that the update did not use any package index.
        assertTrue(log.contains("--no-index"), log);
        // The log list still holds the log written when ce1 was created.
        assertTrue(ok(call("GET", A + "python/ce1/logs", adminKey(), null)).body().contains("create-"));
    }

    @Test
    void jupyterSupportOnAndOff() throws Exception {
        // The kernel spec lives under DIP_HOME/jupyter-run/jupyter/kernels, in a folder named
        // py-env-<env>.
        File spec = new File(home, "jupyter-run/jupyter/kernels/py-env-ce1/kernel.json");
        JsonObject res = ok(call("POST", A + "python/ce1/jupyter?active=true", adminKey(), null)).json().getAsJsonObject("result");
        // Because NO_PACKAGES skipped ipykernel, activation ends with a warning rather than an
        // error.
        assertTrue(res.getAsJsonObject("messages").get("warning").getAsBoolean(), "ipykernel is not installed yet");
        // kernel.json must point at this env's own python binary.
        assertTrue(Files.readString(spec.toPath()).contains(new File(home, "code-envs/python/ce1/bin/python").getAbsolutePath()));
        assertTrue(ok(call("GET", A, adminKey(), null)).body().contains("py-env-ce1"));

        ok(call("POST", A + "python/ce1/jupyter?active=false", adminKey(), null));
        // Deactivation removes the whole kernel folder, not only kernel.json, and clears
        // installJupyterSupport.
        assertFalse(spec.getParentFile().exists());
        assertFalse(ok(call("GET", A + "python/ce1", adminKey(), null)).json().getAsJsonObject("desc").get("installJupyterSupport").getAsBoolean());
    }

    @Test
    void usagesAndVersion() throws Exception {
        SerializedProject p = new SerializedProject();
        p.projectKey = "CEUSE";
        p.name = "Code env usages";
        BackendHarness.createProject(p);
        SerializedRecipe r = new SerializedRecipe();
        r.projectKey = "CEUSE";
        r.name = "compute_things";
        r.type = "python";
        // EXPLICIT_ENV with envName ce1 is what makes this recipe a usage of ce1.
        r.params = JSON.parse("{\"envSelection\":{\"envMode\":\"EXPLICIT_ENV\",\"envName\":\"ce1\"}}", JsonObject.class);
        // The recipe is saved through RecipesDAO in a write transaction that is committed before
        // the usage calls below.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            SpringUtils.getBean(RecipesDAO.class).save(r, "print(1)");
            t.commit("Test recipe");
        }
        String usages = ok(call("GET", A + "python/ce1/usages", adminKey(), null)).body();
        assertTrue(usages.contains("\"objectType\":\"RECIPE\",\"objectId\":\"compute_things\""), usages);
        assertTrue(ok(call("GET", A + "usages", adminKey(), null)).body().contains("compute_things"));
        // An R env with the same name has no usages, because the kind is part of the key.
        assertEquals("[]", ok(call("GET", A + "r/ce1/usages", adminKey(), null)).body());

        // The project key is a path segment; with no bundle involved, the reply has no bundleId.
        JsonObject v = ok(call("GET", A + "python/ce1/CEUSE/version", adminKey(), null)).json();
        assertEquals("CEUSE", v.get("projectKey").getAsString());
        assertFalse(v.has("bundleId"));
    }

    @Test
    void interpretersAndRuntimesNotInstalled() throws Exception {
        // Asking for R on a machine without R gives 500 with a specific error code, and no env
        // directory is left behind.
        BackendHarness.Response r = call("POST", A + "r/renv", adminKey(), NO_PACKAGES);
        assertEquals(500, r.status());
        assertEquals("ERR_CODEENV_INTERPRETER_NOT_INSTALLED", r.json().get("code").getAsString());
        assertTrue(r.json().get("message").getAsString().contains("R is not installed"));
        r = call("POST", A + "python/condaenv", adminKey(), "{\"conda\":true}");
        assertTrue(r.json().get("message").getAsString().contains("Conda is not installed"), r.body());
        assertFalse(new File(home, "code-envs/r/renv").exists());

        // Building container images for ce1 fails with ERR_CODEENV_CONTAINER_IMAGE_FAILED.
        r = call("POST", A + "python/ce1/images", adminKey(), null);
        assertEquals(500, r.status());
        assertEquals("ERR_CODEENV_CONTAINER_IMAGE_FAILED", r.json().get("code").getAsString());
    }

    @Test
    void internalEnv() throws Exception {
        // Both an unknown internal type and an unsupported interpreter are refused with 400.
        assertEquals(400, call("POST", A + "internal-env/create?dssInternalCodeEnvType=NOPE", adminKey(), null).status());
        assertEquals(400, call("POST", A + "internal-env/create?dssInternalCodeEnvType=RAG_CODE_ENV&pythonInterpreter=PYTHON37", adminKey(), null).status());
        // An env with this name is made through the normal route first, and the internal create
        // for RAG_CODE_ENV on python311 is then expected to conflict with it, giving 409.
        create("INTERNAL_rag_v1");
        BackendHarness.Response r = call("POST", A + "internal-env/create?dssInternalCodeEnvType=RAG_CODE_ENV&pythonInterpreter=python311", adminKey(), null);
        assertEquals(409, r.status());
        assertEquals("ERR_CODEENV_EXISTING_ENV", r.json().get("code").getAsString());
    }

    @Test
    void rights() throws Exception {
        // An ordinary user may list envs but is refused single envs, creation, usages and logs.
        assertEquals(200, call("GET", A, userKey, null).status());
        assertEquals(403, call("GET", A + "python/ce1", userKey, null).status());
        assertEquals(403, call("POST", A + "python/mine", userKey, NO_PACKAGES).status());
        assertEquals(403, call("GET", A + "usages", userKey, null).status());
        assertEquals(403, call("GET", A + "python/ce1/logs", userKey, null).status());

        JsonObject env = ok(call("GET", A + "python/ce1", adminKey(), null)).json();
        // Granting use lets the user read ce1, but updating and deleting it still give 403.
        env.add("permissions", JSON.parse("[{\"user\":\"codeenv-user\",\"use\":true}]", com.google.gson.JsonArray.class));
        ok(call("PUT", A + "python/ce1", adminKey(), env.toString()));
        assertEquals(200, call("GET", A + "python/ce1", userKey, null).status());
        assertEquals(403, call("PUT", A + "python/ce1", userKey, env.toString()).status());
        assertEquals(403, call("DELETE", A + "python/ce1", userKey, null).status());
    }

    @Test
    void unknownAndInvalid() throws Exception {
        assertEquals(404, call("GET", A + "python/nope", adminKey(), null).status());
        assertEquals(404, call("DELETE", A + "python/nope", adminKey(), null).status());
        assertEquals(404, call("POST", A + "python/nope/packages", adminKey(), null).status());
        // Covers a name with $, an unknown kind "perl", a log name that is not a log file, a
        // re-create of the existing ce1, and an unknown preset.
        assertEquals(400, call("POST", A + "python/bad$name", adminKey(), NO_PACKAGES).status());
        assertEquals(400, call("GET", A + "perl/ce1", adminKey(), null).status());
        assertEquals(400, call("GET", A + "python/ce1/logs/desc.json", adminKey(), null).status());
        assertEquals(400, call("POST", A + "python/ce1", adminKey(), NO_PACKAGES).status());
        assertEquals(400, call("POST", A + "from-python-preset/NOPE", adminKey(), null).status());
    }

    @Test
    void presetsMainWritesRequirements(@TempDir Path installDir) throws Exception {
        Files.createDirectories(installDir.resolve("resources/code-envs/python"));
        // Under Maven Surefire the test class path is in surefire.test.class.path; otherwise
        // java.class.path is used.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // A separate JVM is needed because DKUINSTALLDIR must be set as an environment variable,
        // and a running JVM cannot change its own environment.
        ProcessBuilder pb = new ProcessBuilder(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
                "com.daltetra.dip.utils.codeenvs.DSSCodeEnvPresetsRequirementsMain")).redirectErrorStream(true);
        pb.environment().put("DKUINSTALLDIR", installDir.toString());
        Process proc = pb.start();
        // All of the merged output is read before waitFor, so the child cannot block on a full
        // pipe; the output also becomes the failure message.
        String out = new String(proc.getInputStream().readAllBytes());
        assertEquals(0, proc.waitFor(), out);
        Path presets = installDir.resolve("resources/code-envs/python/generated-presets");
        String ml = Files.readString(presets.resolve("PYTHON311/machine_learning/requirements_PANDAS22.txt"));
        assertTrue(ml.startsWith("pandas>=2.2") && ml.contains("scikit-learn>=1.4"), ml);
        // PYTHON38 gets an older scikit-learn range, and it gets no deep_learning_pytorch preset
        // at all.
        assertTrue(Files.readString(presets.resolve("PYTHON38/machine_learning/requirements_PANDAS13.txt")).contains("scikit-learn>=1.0,<1.1"));
        assertFalse(Files.exists(presets.resolve("PYTHON38/deep_learning_pytorch")));
    }
}
