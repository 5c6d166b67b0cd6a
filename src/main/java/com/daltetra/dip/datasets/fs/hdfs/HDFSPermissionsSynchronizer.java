package com.daltetra.dip.datasets.fs.hdfs;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

/**
 * Gives the HDFS paths of a project's HDFS datasets the ACLs that match the project's permissions:
 * rwx for the owner and for users and groups that may write the project, r-x for those that may
 * only read it. The ACLs are set through WebHDFS ({@code SETACL}), at the address of the general
 * setting {@code hadoopWebHDFSUrl}.
 */
public class HDFSPermissionsSynchronizer {
    private static final DKULogger logger = DKULogger.getLogger("dku.hdfs.acls");
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The ACL spec of the project, such as {@code user:alice:rwx,group:analysts:r-x}. */
    static String aclSpec(SerializedProject p) {
        Map<String, String> entries = new LinkedHashMap<>();
        if (p.owner != null) entries.put("user:" + p.owner, "rwx");
        for (SerializedProject.PermissionItem i : p.permissions) {
            if (i == null || (i.user == null && i.group == null)) continue;
            String perm = i.grants(ProjectLevelPrivilegeType.WRITE_CONF) ? "rwx" : i.grants(ProjectLevelPrivilegeType.READ_CONF) ? "r-x" : null;
            if (perm == null) continue;
            String who = i.user != null ? "user:" + i.user : "group:" + i.group;
            if (!"rwx".equals(entries.get(who))) entries.put(who, perm);
        }
        List<String> spec = new ArrayList<>();
        entries.forEach((who, perm) -> spec.add(who + ":" + perm));
        return String.join(",", spec);
    }

    /** Starts the synchronization in the background; answers at once with its state, or its result if quick. */
    public FutureResponse<InfoMessage.InfoMessages> startSetPermissionsOnProjectDatasets_NT(AuthCtx authCtx, String projectKey) throws Exception {
        SimpleFutureThread<InfoMessage.InfoMessages> thread = new SimpleFutureThread<>(authCtx, "hdfs-acls-" + projectKey) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                return setPermissionsOnProjectDatasets_NT(projectKey);
            }

            @Override
            public FuturePayload getPayload() {
                FuturePayload fp = FuturePayload.newSimple("sync-hdfs-acls", "Synchronizing HDFS ACLs of " + projectKey);
                fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, projectKey, projectKey, "PROJECT"));
                return fp;
            }
        };
        return SpringUtils.getBean(FutureService.class).runFuture(thread, 2000, new TypeToken<>() {});
    }

    InfoMessage.InfoMessages setPermissionsOnProjectDatasets_NT(String projectKey) throws Exception {
        String webHdfsUrl;
        String spec;
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            webHdfsUrl = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe().hadoopWebHDFSUrl;
            SerializedProject p = SpringUtils.getBean(ProjectsService.class).getMandatoryUnsafe(projectKey);
            spec = aclSpec(p);
            for (SerializedDataset sd : SpringUtils.getBean(DatasetsDAO.class).listUnsafe(projectKey)) {
                if (!"HDFS".equals(sd.type) || sd.params == null || !sd.params.has("path")) continue;
                names.add(sd.name);
                paths.add(sd.params.get("path").getAsString().replace("${projectKey}", projectKey));
            }
        }
        InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
        if (paths.isEmpty()) {
            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "No HDFS dataset in project " + projectKey, null));
            return msgs;
        }
        if (StringUtils.isBlank(webHdfsUrl)) throw new IllegalStateException("No Hadoop cluster is set up (general setting hadoopWebHDFSUrl)");
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i).startsWith("/") ? paths.get(i) : "/" + paths.get(i);
            URI uri = URI.create(StringUtils.removeEnd(webHdfsUrl, "/") + "/webhdfs/v1" + path + "?op=SETACL&aclspec="
                    + URLEncoder.encode(spec, StandardCharsets.UTF_8));
            HttpResponse<String> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                    .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
            if (r.statusCode() == 200) {
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Set ACLs of dataset " + names.get(i), path + ": " + spec));
            } else {
                logger.warn("SETACL on " + path + " failed: HTTP " + r.statusCode() + " " + r.body());
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot set ACLs of dataset " + names.get(i),
                        path + ": HTTP " + r.statusCode() + " " + r.body()));
            }
        }
        return msgs;
    }
}
