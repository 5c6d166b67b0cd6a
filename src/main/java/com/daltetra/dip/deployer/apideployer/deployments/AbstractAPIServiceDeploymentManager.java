/*
 * Static helpers called by APIServiceDeploymentsService to put a deployment on its infra or take
 * it off. For static nodes, each version archive is extracted once under the application's tmp
 * folder and shared by all nodes, and the folder is deleted even on failure. For Kubernetes, a
 * manifest written to a temporary file is applied with kubectl. The pod name and label are both
 * derived from the deployment id so that later delete and status calls find it. Each successful
 * step adds an info line to the report.
 */
package com.daltetra.dip.deployer.apideployer.deployments;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.nodeclients.NodeHTTPClient;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.LambdaAuthRealm;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Puts the versions of an API deployment onto its infra: on each static API node, through its admin
 * API, the service (created if needed) gets each version as a new generation, unzipped with the
 * deployment's query keys added, and the newest answers; on Kubernetes, kubectl applies one pod a
 * deployment.
 */
public abstract class AbstractAPIServiceDeploymentManager {
    public static class APIDeploymentReport extends DeploymentReport {
        public String serviceId;
        /**
         * Filled by deploy_NT before these helpers run; deployOnStatic prints versions into its
         * info lines.
         */
        public List<String> versions;
    }

    static void deployOnStatic(StaticAPIDeploymentInfra infra, AbstractAPIServiceDeployment d, List<File> archives,
                               PasswordEncryptionService pes, APIDeploymentReport report) throws Exception {
        // Fails before any extraction when the infra has no node.
        if (infra.apiNodes.isEmpty()) throw new IllegalArgumentException("Infra " + infra.id + " has no API node");
        String sid = d.getDeployedServiceId();
        // The extraction folder lives under the application's tmp folder, created if missing. Each
        // archive gets a sub-folder named by its index, which the import loop rebuilds the same
        // way.
        File tmp = Files.createTempDirectory(Files.createDirectories(ApplicationConfigurator.getFile("tmp").toPath()), "api-deployment-").toFile();
        try {
            for (int i = 0; i < archives.size(); i++) {
                File dir = new File(tmp, String.valueOf(i));
                CommonBundleUtils.extract(archives.get(i), dir);
                // Keys are merged once per extracted copy, before any node is contacted, so every
                // node imports the same config.
                addDeploymentKeys(new File(dir, "config.json"), d.auth, pes);
            }
            for (StaticAPIDeploymentInfra.APINode node : infra.apiNodes) {
                try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.adminAPIKey)) {
                    // The body asks the node to ignore an existing service, so re-deploying reuses
                    // it; JSON.json renders the id as a JSON string.
                    client.send("POST", "/admin/api/services", "{\"serviceId\":" + JSON.json(sid) + ",\"ignoreIfExists\":true}");
                    for (int i = 0; i < archives.size(); i++) {
                        // The node receives a local path rather than the files, so it must be able
                        // to read the deployer's tmp folder; the path is URL-encoded as a form
                        // field.
                        String form = "dirPath=" + URLEncoder.encode(new File(tmp, String.valueOf(i)).getAbsolutePath(), StandardCharsets.UTF_8);
                        client.postForm("/admin/api/services/" + sid + "/generations/actions/importFromDirectory", form);
                    }
                    // The switch is sent only after every import, so a failed import leaves this
                    // node unswitched and the nodes after it untouched.
                    client.send("POST", "/admin/api/services/" + sid + "/actions/switchToNewest", "{}");
                    report.withInfo(String.format("Deployed %s of service %s on API node %s", report.versions, sid, node.url));
                }
            }
        } finally {
            // Runs whether or not a node failed, so extracted configs holding decrypted keys are
            // not left on disk.
            CommonBundleUtils.deleteRecursively(tmp);
        }
    }

    private static void addDeploymentKeys(File config, LambdaAuthRealm auth, PasswordEncryptionService pes) throws Exception {
        // Nothing is written when there are no extra keys or no config.json.
        if (auth == null || auth.queryKeys.isEmpty() || !config.isFile()) return;
        JsonObject c = JSON.parse(Files.readString(config.toPath()), JsonObject.class);
        // A missing or non-object authRealm is replaced by a new object. Existing queryKeys are
        // kept and the deployment's keys appended, so a package with 1 key and a deployment with 2
        // give a config with 3.
        JsonObject realm = c.has("authRealm") && c.get("authRealm").isJsonObject() ? c.getAsJsonObject("authRealm") : new JsonObject();
        JsonArray keys = realm.has("queryKeys") ? realm.getAsJsonArray("queryKeys") : new JsonArray();
        for (QueryAPIKey k : auth.queryKeys) {
            JsonObject o = JSON.toJsonObject(k);
            // Only the JSON copy carries the decrypted key; the deployment's own key objects keep
            // their encrypted value.
            o.addProperty("key", pes.decryptIfEncrypted(k.key));
            keys.add(o);
        }
        realm.add("queryKeys", keys);
        c.add("authRealm", realm);
        Files.writeString(config.toPath(), JSON.json(c));
    }

    static void undeployFromStatic(StaticAPIDeploymentInfra infra, AbstractAPIServiceDeployment d) throws Exception {
        for (StaticAPIDeploymentInfra.APINode node : infra.apiNodes) {
            try (NodeHTTPClient client = new NodeHTTPClient(node.url, node.adminAPIKey)) {
                client.send("DELETE", "/admin/api/services/" + d.getDeployedServiceId(), null);
            } catch (NodeHTTPClient.NodeCallException e) {
                // A 404 means the node lacks the service and counts as undeployed; any other
                // failure stops the loop at that node.
                if (e.status != 404) throw e;
            }
        }
    }

    private static String podName(AbstractAPIServiceDeployment d) {
        // Lower-cases the id and turns any character outside a-z, 0-9 and dash into a dash, so
        // Churn_Prod.1 gives dip-api-churn-prod-1.
        return "dip-api-" + d.id.toLowerCase().replaceAll("[^a-z0-9-]", "-");
    }

    private static DKUtils.ExecutionResults kubectl(K8SAPIDeploymentInfra infra, List<String> args) throws Exception {
        // A non-zero exit becomes an IllegalStateException carrying kubectl's stderr, so callers
        // never receive a failed run as a result.
        DKUtils.ExecutionResults r = DKUtils.execAndGetResults(ContainerExecUtils.kubectlCommand(infra.kubeconfigPath, args));
        if (r.rv != 0) throw new IllegalStateException("kubectl " + String.join(" ", args) + " failed: " + r.err);
        return r;
    }

    static void deployOnK8S(K8SAPIDeploymentInfra infra, AbstractAPIServiceDeployment d, APIDeploymentReport report) throws Exception {
        // The skeleton has empty labels and env; the name, namespace, label, image and single env
        // entry are filled in below.
        JsonObject pod = JSON.parse("{\"apiVersion\":\"v1\",\"kind\":\"Pod\",\"metadata\":{\"labels\":{}},\"spec\":{\"containers\":[{\"name\":\"apinode\",\"env\":[]}]}}",
                JsonObject.class);
        pod.getAsJsonObject("metadata").addProperty("name", podName(d));
        pod.getAsJsonObject("metadata").addProperty("namespace", infra.namespace);
        pod.getAsJsonObject("metadata").getAsJsonObject("labels").addProperty("dip-api-deployment", d.id);
        JsonObject container = pod.getAsJsonObject("spec").getAsJsonArray("containers").get(0).getAsJsonObject();
        container.addProperty("image", infra.apiNodeImage == null ? "dip-apinode" : infra.apiNodeImage);
        JsonObject env = new JsonObject();
        env.addProperty("name", "DIP_API_SERVICE");
        // The container learns what to serve from one variable: service id, a colon, then
        // comma-joined versions, such as churn:v1,v2.
        env.addProperty("value", d.getDeployedServiceId() + ":" + String.join(",", d.getDeployedVersions()));
        container.getAsJsonArray("env").add(env);
        // The manifest is deleted in the finally block whether apply succeeds or not.
        File manifest = File.createTempFile("api-deployment-", ".json", Files.createDirectories(ApplicationConfigurator.getFile("tmp").toPath()).toFile());
        try {
            Files.writeString(manifest.toPath(), JSON.json(pod));
            kubectl(infra, List.of("-n", infra.namespace, "apply", "-f", manifest.getAbsolutePath()));
        } finally {
            Files.deleteIfExists(manifest.toPath());
        }
        report.withInfo(String.format("Applied pod %s in namespace %s", podName(d), infra.namespace));
    }

    static void undeployFromK8S(K8SAPIDeploymentInfra infra, AbstractAPIServiceDeployment d) throws Exception {
        // Deletes by the same derived name deployOnK8S used; a missing pod makes kubectl fail,
        // which throws.
        kubectl(infra, List.of("-n", infra.namespace, "delete", "pod", podName(d)));
    }

    /** Whether the deployment's pod runs. */
    static boolean isRunningOnK8S(K8SAPIDeploymentInfra infra, AbstractAPIServiceDeployment d) throws Exception {
        // Selects pods by the dip-api-deployment label set in deployOnK8S. Any one in phase
        // Running is enough, and no matching pod gives false.
        JsonObject list = JSON.parse(kubectl(infra, List.of("-n", infra.namespace, "get", "pods", "-l", "dip-api-deployment=" + d.id, "-o", "json")).out,
                JsonObject.class);
        for (var item : list.getAsJsonArray("items")) {
            JsonObject status = item.getAsJsonObject().getAsJsonObject("status");
            if (status != null && "Running".equals(status.get("phase").getAsString())) return true;
        }
        return false;
    }
}
