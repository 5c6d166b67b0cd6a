/*
 * Applies namespace settings to Kubernetes for every Kubernetes container-exec config.
 * applyAllPolicies builds a v1 List manifest holding a Namespace and, when a quota is set, a
 * ResourceQuota named dip-quota. It writes the manifest to a temporary file and runs kubectl apply
 * on it with the default kubeconfig. Each config gets its own apply and its own success or fatal
 * message, so one failing config does not stop the others.
 */
package com.daltetra.dip.containers.exec;

import java.nio.file.Files;
import java.util.List;

import org.springframework.stereotype.Service;

import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Applies the namespace policies of the Kubernetes container-exec configs: each config's namespace
 * exists, with its resource quota when it sets one.
 */
@Service
public class KubernetesNamespacesService {
    static DKULogger logger = DKULogger.getLogger("dku.containers.k8s");

    public InfoMessage.InfoMessages applyAllPolicies(AuthCtx authCtx) throws Exception {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        for (ContainerExecRuntimeConfig c : ContainerExecUtils.getSettings().executionConfigs) {
            // Configs of any other type are skipped.
            if (c.type != ContainerExecRuntimeConfig.Container.KUBERNETES) continue;
            JsonArray items = new JsonArray();
            items.add(object("Namespace", c.kubernetesNamespace, null));
            if (!c.namespaceResourceQuota.isEmpty()) {
                JsonObject quota = object("ResourceQuota", "dip-quota", c.kubernetesNamespace);
                JsonObject hard = new JsonObject();
                // Each quota entry becomes a hard limit: pods: "10" gives spec.hard.pods = "10".
                c.namespaceResourceQuota.forEach(hard::addProperty);
                JsonObject spec = new JsonObject();
                spec.add("hard", hard);
                quota.add("spec", spec);
                items.add(quota);
            }
            JsonObject list = new JsonObject();
            list.addProperty("apiVersion", "v1");
            list.addProperty("kind", "List");
            list.add("items", items);
            try (AutoDelete manifest = DSSTempUtils.getTempFile("k8s", "policies", "json")) {
                Files.writeString(manifest.toPath(), list.toString());
                // A null kubeconfig path makes kubectl use its own default cluster; apply creates
                // or updates the objects, so running it again updates rather than duplicates them.
                DKUtils.ExecutionResults r = DKUtils.execAndGetResults(ContainerExecUtils.kubectlCommand(null, List.of("apply", "-f", manifest.getAbsolutePath())));
                if (r.rv == 0) {
                    ret.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Applied policies of " + c.name, r.out.trim()));
                } else {
                    // A failure is recorded with stderr, and the loop goes on to the next config.
                    ret.addMessage(InfoMessage.fatal("Cannot apply policies of " + c.name, r.err.trim()));
                }
            }
        }
        logger.info("Applied Kubernetes policies as " + authCtx + ": " + ret.report("; "));
        return ret;
    }

    static JsonObject object(String kind, String name, String namespace) {
        JsonObject o = new JsonObject();
        o.addProperty("apiVersion", "v1");
        o.addProperty("kind", kind);
        JsonObject md = new JsonObject();
        md.addProperty("name", name);
        // The Namespace object gets no namespace field, while the ResourceQuota gets the config's
        // namespace.
        if (namespace != null) md.addProperty("namespace", namespace);
        o.add("metadata", md);
        return o;
    }
}
