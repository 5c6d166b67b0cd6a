/*
 * Drives the admin container-execution endpoints through BackendHarness.call, using the admin key
 * and a key for a user who belongs to one group only. useStubs rewrites the general settings so
 * that the docker and kubectl commands run python scripts, each keeping its state in its own
 * folder under target/container-stubs; tests then read those state files to check what was built,
 * pushed or applied. Each test calls useStubs first because it wipes that state and replaces every
 * execution config. start must run before any test, since the harness and userKey come from it.
 * waitFuture turns an asynchronous job reply into its final state.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class PublicAPIContainersControllerTest {
    /**
     * Prefix of the admin action endpoints; the tests append an action name such as
     * build-cde-plugins-image.
     */
    static final String A = "/publicapi/admin/container-exec/actions/";
    /**
     * Personal API key of cont_user, whose only group is cont_group. It is set once in start and
     * shared by every test.
     */
    static String userKey;

    /** Points docker and kubectl at the stand-ins (fresh state in target/container-stubs/), with these configs. */
    public static File useStubs(List<ContainerExecRuntimeConfig> configs, String defaultConfig) throws Exception {
        // Made absolute because the path is embedded in the command strings below and must resolve
        // wherever the command runs. Deleting it gives each test empty docker and kubectl state.
        File state = new File("target/container-stubs").getAbsoluteFile();
        FileUtils.deleteDirectory(state);
        // The settings change persists only through the commit below; the whole read, modify and
        // save runs in this one write transaction.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            // The command is python3, then the absolute script path, then --state with a docker
            // subfolder. kubectl gets a separate kubectl subfolder, so the two scripts never share
            // state files.
            gs.containerSettings.dockerCommand = "python3 " + new File("../stubs/docker_stub.py").getAbsolutePath() + " --state " + state + "/docker";
            gs.containerSettings.kubectlCommand = "python3 " + new File("../stubs/kubectl_stub.py").getAbsolutePath() + " --state " + state + "/kubectl";
            // Replaces the whole list, so configs set by an earlier test do not carry over.
            gs.containerSettings.executionConfigs = configs;
            // May be null, as in the listing test, which leaves no default config; the build test
            // passes "k8s".
            gs.containerSettings.defaultExecutionConfig = defaultConfig;
            dao.save(gs);
            t.commit("Container stand-ins");
        }
        // Returned so callers can read docker/images.json and kubectl/objects.json under it.
        return state;
    }

    /**
     * Sets only name, type and repository URL; every other field keeps the constructor default,
     * and tests change usableBy, allowedGroups or workloadTypes afterwards.
     */
    public static ContainerExecRuntimeConfig config(String name, ContainerExecRuntimeConfig.Container type, String repo) {
        ContainerExecRuntimeConfig c = new ContainerExecRuntimeConfig();
        c.name = name;
        c.type = type;
        c.repositoryURL = repo;
        return c;
    }

    /** Waits for the future of the response, and gives its final state. */
    public static JsonObject waitFuture(JsonObject fr) throws Exception {
        // A reply whose job is no longer alive is already final and is returned as is. Otherwise
        // FutureService blocks on the jobId, and its result is rendered with JSON.json and parsed
        // back so callers get the same JsonObject shape either way.
        if (!fr.get("alive").getAsBoolean()) return fr;
        return JsonParser.parseString(JSON.json(SpringUtils.getBean(FutureService.class).waitForFinalResponse(fr.get("jobId").getAsString()))).getAsJsonObject();
    }

    /**
     * Creates the group before the user, in one transaction, so the user's membership names a
     * group that exists. An admin call then mints a personal API key for the login, and its "key"
     * field is returned.
     */
    public static String createUserInGroup(String login, String group) throws Exception {
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            UsersDAO.Group g = new UsersDAO.Group();
            g.name = group;
            SpringUtils.getBean(UsersDAO.class).createGroup(g);
            UsersDAO.User u = new UsersDAO.User();
            u.login = login;
            u.groups.add(group);
            SpringUtils.getBean(UsersDAO.class).createUser(u);
            t.commit("Test user " + login);
        }
        return call("POST", "/publicapi/admin/personal-api-keys/", adminKey(), "{\"user\":\"" + login + "\"}").json().get("key").getAsString();
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        // The group is cont_group, deliberately different from other_group, which the k8s-team
        // config allows.
        userKey = createUserInGroup("cont_user", "cont_group");
    }

    @Test
    void containerNamesForCallerTypeAndWorkload() throws Exception {
        // Restricted to other_group, so the admin sees this config and cont_user does not.
        ContainerExecRuntimeConfig team = config("k8s-team", ContainerExecRuntimeConfig.Container.KUBERNETES, null);
        team.usableBy = ContainerExecRuntimeConfig.UsableBy.ALLOWED;
        team.allowedGroups.add("other_group");
        ContainerExecRuntimeConfig ml = config("docker-ml", ContainerExecRuntimeConfig.Container.DOCKER, null);
        // The only config limited to a workload type; the other two leave workloadTypes empty.
        ml.workloadTypes.add(WorkloadType.VISUAL_ML);
        useStubs(List.of(config("k8s-all", ContainerExecRuntimeConfig.Container.KUBERNETES, null), team, ml), null);
        String L = "/publicapi/container-exec/list-names";
        // The admin gets all three names, in the order the configs were saved.
        assertEquals("[\"k8s-all\",\"k8s-team\",\"docker-ml\"]", call("GET", L, adminKey(), null).body());
        // cont_user loses k8s-team because it is not in other_group.
        assertEquals("[\"k8s-all\",\"docker-ml\"]", call("GET", L, userKey, null).body());
        assertEquals("[\"k8s-all\",\"k8s-team\"]", call("GET", L + "?type=KUBERNETES", adminKey(), null).body());
        // CODE_STUDIO drops docker-ml, which lists only VISUAL_ML, while both Kubernetes configs
        // with an empty list stay, so an empty list is expected to match any workload.
        assertEquals("[\"k8s-all\",\"k8s-team\"]", call("GET", L + "?workloadType=CODE_STUDIO", adminKey(), null).body());
        // The type filter is case-sensitive: lowercase is refused with 400 instead of matching
        // nothing.
        assertEquals(400, call("GET", L + "?type=kubernetes", adminKey(), null).status());
    }

    @Test
    void baseImageBuiltPushedAndPoliciesApplied() throws Exception {
        // The repository URL becomes the image prefix, so the built image is expected under that
        // prefix followed by /dip-base-cde-plugins:latest.
        ContainerExecRuntimeConfig k8s = config("k8s", ContainerExecRuntimeConfig.Container.KUBERNETES, "registry.test/dip");
        k8s.kubernetesNamespace = "dip-work";
        // This quota entry must reach the kubectl state as the pair pods and "5".
        k8s.namespaceResourceQuota.put("pods", "5");
        File state = useStubs(List.of(k8s), "k8s");
        // The build runs as a job; the whole reply is the failure message when it has no result.
        JsonObject fr = waitFuture(call("POST", A + "build-cde-plugins-image", adminKey(), null).json());
        assertTrue(fr.get("hasResult").getAsBoolean(), fr.toString());
        JsonObject images = JsonParser.parseString(Files.readString(new File(state, "docker/images.json").toPath())).getAsJsonObject();
        // The pushed flag in the docker state shows the build also pushed the image.
        assertTrue(images.getAsJsonObject("registry.test/dip/dip-base-cde-plugins:latest").get("pushed").getAsBoolean());

        // Only the image built above can be pushed: it appears alone under pushed, and the
        // never-built spark base image is reported under notBuilt.
        fr = waitFuture(call("POST", A + "push-base-images", adminKey(), null).json());
        assertEquals("[\"registry.test/dip/dip-base-cde-plugins:latest\"]", fr.getAsJsonObject("result").get("pushed").toString());
        assertTrue(fr.getAsJsonObject("result").get("notBuilt").toString().contains("dip-base-spark:latest"));

        // Unlike the other actions, this one answers synchronously with a success flag.
        assertTrue(call("POST", A + "apply-kubernetes-policies", adminKey(), null).json().get("success").getAsBoolean());
        String objects = Files.readString(new File(state, "kubectl/objects.json").toPath());
        assertTrue(objects.contains("\"dip-work\"") && objects.contains("\"pods\": \"5\""), objects);

        // The kernel folder name is py-dku-container- followed by the config name, checked under
        // DIP_HOME.
        fr = waitFuture(call("POST", A + "install-jupyter-support", adminKey(), null).json());
        assertTrue(new File(System.getenv("DIP_HOME"), "jupyter-run/jupyter/kernels/py-dku-container-k8s/kernel.json").isFile(), fr.toString());
        // Removal is expected to delete the whole kernel folder, not just kernel.json.
        waitFuture(call("POST", A + "remove-jupyter-support", adminKey(), null).json());
        assertTrue(!new File(System.getenv("DIP_HOME"), "jupyter-run/jupyter/kernels/py-dku-container-k8s").exists());
    }

    @Test
    void adminActionsRefuseOthers() throws Exception {
        // Each action must answer 403 to cont_user; the action name is the failure message so a
        // failure names the endpoint.
        for (String action : List.of("push-base-images", "build-cde-plugins-image", "apply-kubernetes-policies", "install-jupyter-support", "remove-jupyter-support")) {
            assertEquals(403, call("POST", A + action, userKey, null).status(), action);
        }
    }
}
