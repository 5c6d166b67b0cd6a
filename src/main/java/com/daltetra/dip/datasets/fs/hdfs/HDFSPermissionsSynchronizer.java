/*
 * Sets HDFS ACLs that mirror platform permissions by sending WebHDFS SETACL PUT calls. Each of the
 * three public entry points wraps its work in a SimpleFutureThread run by FutureService: one
 * covers a project's datasets, one a connection's root folder, and one every project's datasets on
 * a connection. The work reads settings, projects, datasets and connections inside a read
 * transaction and makes its HTTP calls only after that transaction closes. Each setAcl call adds a
 * success or error entry to one shared InfoMessages; a non-200 status is recorded and the loop
 * goes on, while an exception from the HTTP call ends the task.
 */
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

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HDFSConnection;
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
    /**
     * One static HttpClient serves every call; its 10 s connect timeout applies alongside the 30 s
     * per-request timeout set in setAcl.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    /** The ACL spec of the project, such as {@code user:alice:rwx,group:analysts:r-x}. */
    static String aclSpec(SerializedProject p) {
        // The LinkedHashMap keeps the owner first and the other entries in permission order, with
        // one entry per "user:x" or "group:y" key.
        Map<String, String> entries = new LinkedHashMap<>();
        if (p.owner != null) entries.put("user:" + p.owner, "rwx");
        for (SerializedProject.PermissionItem i : p.permissions) {
            // Null items and items with neither a user nor a group are skipped; when both are set,
            // the user wins.
            if (i == null || (i.user == null && i.group == null)) continue;
            // WRITE_CONF is tested first, so an item that grants both privileges gets rwx; an item
            // that grants neither adds nothing.
            String perm = i.grants(ProjectLevelPrivilegeType.WRITE_CONF) ? "rwx" : i.grants(ProjectLevelPrivilegeType.READ_CONF) ? "r-x" : null;
            if (perm == null) continue;
            String who = i.user != null ? "user:" + i.user : "group:" + i.group;
            // An entry is never lowered from rwx, but r-x can be raised. Example: owner alice,
            // then bob with read, analysts with write, bob with write gives
            // "user:alice:rwx,user:bob:rwx,group:analysts:rwx"; bob keeps his first position.
            if (!"rwx".equals(entries.get(who))) entries.put(who, perm);
        }
        List<String> spec = new ArrayList<>();
        entries.forEach((who, perm) -> spec.add(who + ":" + perm));
        // With no owner and no usable items, the spec is the empty string.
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
        // The 2000 is the wait bound given to runFuture; the empty TypeToken subclass gets its
        // type argument inferred from the method's return type.
        return SpringUtils.getBean(FutureService.class).runFuture(thread, 2000, new TypeToken<>() {});
    }

    InfoMessage.InfoMessages setPermissionsOnProjectDatasets_NT(String projectKey) throws Exception {
        GeneralSettingsDAO.GeneralSettings gs;
        String spec;
        List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // A snapshot of the settings, the spec and the paths is taken in one read transaction, so
        // the slow HTTP calls below run with no transaction open.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            gs = SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafe();
            SerializedProject p = SpringUtils.getBean(ProjectsService.class).getMandatoryUnsafe(projectKey);
            spec = aclSpec(p);
            for (SerializedDataset sd : SpringUtils.getBean(DatasetsDAO.class).listUnsafe(projectKey)) {
                // Only HDFS datasets with params that contain a path are kept; others are skipped
                // without a message.
                if (!"HDFS".equals(sd.type) || sd.params == null || !sd.params.has("path")) continue;
                names.add(sd.name);
                // names and paths are parallel lists: index i of each describes the same dataset,
                // which the loop below relies on.
                paths.add(datasetPath(sd, projectKey));
            }
        }
        InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
        // With no path, the WebHDFS URL is never read, so the task ends with one INFO message and
        // makes no call.
        if (paths.isEmpty()) {
            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "No HDFS dataset in project " + projectKey, null));
            return msgs;
        }
        String webHdfsUrl = gs.getMandatoryWebHDFSUrl();
        for (int i = 0; i < paths.size(); i++) {
            setAcl(webHdfsUrl, paths.get(i), spec, "dataset " + names.get(i), msgs);
        }
        return msgs;
    }

    /** Starts setting, on the root folder of the HDFS connection, ACLs for those who may use the connection. */
    public FutureResponse<InfoMessage.InfoMessages> startSetPermissionsOnConnectionRoot(AuthCtx authCtx, String connectionName) throws Exception {
        // The connection is fetched with the caller's auth context and type-checked before the
        // task starts, so a wrong name or a non-HDFS connection fails this call instead of the
        // background task.
        HDFSConnection c = hdfsConnection(authCtx, connectionName);
        List<String> entries = new ArrayList<>();
        if (c.owner != null) entries.add("user:" + c.owner + ":rwx");
        // Example: owner "etl", usable by groups a and b gives
        // "user:etl:rwx,group:a:rwx,group:b:rwx"; usable by ALL gives "user:etl:rwx,other::rwx".
        if (c.usableBy == DSSConnection.UsableBy.ALL) {
            entries.add("other::rwx");
        } else {
            for (String g : c.allowedGroups) entries.add("group:" + g + ":rwx");
        }
        String spec = String.join(",", entries);
        return startConnectionSync(authCtx, connectionName, () -> {
            InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
            // The connection object captured here is the one read before the task started; the
            // WebHDFS URL is read inside the task.
            setAcl(webHdfsUrl(), c.params.root, spec, "root of connection " + connectionName, msgs);
            return msgs;
        });
    }

    /** Starts setting, on the HDFS datasets of every project that are on the connection, the ACLs of their project. */
    public FutureResponse<InfoMessage.InfoMessages> startSetPermissionsOnConnectionDatasets(AuthCtx authCtx, String connectionName) throws Exception {
        // The result is discarded: the call is made only to check access and type before the task
        // starts.
        hdfsConnection(authCtx, connectionName);
        return startConnectionSync(authCtx, connectionName, () -> {
            Map<String, String> pathsToSpecs = new LinkedHashMap<>();
            Map<String, String> labels = new LinkedHashMap<>();
            String webHdfsUrl;
            try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
                webHdfsUrl = webHdfsUrl();
                ProjectsService projectsService = SpringUtils.getBean(ProjectsService.class);
                for (String projectKey : projectsService.listKeys()) {
                    String spec = aclSpec(projectsService.getMandatoryUnsafe(projectKey));
                    for (SerializedDataset sd : SpringUtils.getBean(DatasetsDAO.class).listUnsafe(projectKey)) {
                        // Datasets are kept only if they are HDFS, have a path and name this
                        // connection; this reads sd.params without the null test used in the
                        // project variant.
                        if (!"HDFS".equals(sd.type) || !sd.params.has("path") || !sd.params.has("connection")
                                || !connectionName.equals(sd.params.get("connection").getAsString())) continue;
                        String path = datasetPath(sd, projectKey);
                        // Keyed by resolved path: if two datasets resolve to the same path, the
                        // later project's spec and label replace the earlier ones, so each path
                        // gets one SETACL.
                        pathsToSpecs.put(path, spec);
                        labels.put(path, "dataset " + projectKey + "." + sd.name);
                    }
                }
            }
            InfoMessage.InfoMessages msgs = new InfoMessage.InfoMessages();
            // The INFO message is added but the loop still runs, zero times, so no call is made.
            if (pathsToSpecs.isEmpty()) {
                msgs.addMessage(InfoMessage.of(InfoMessage.Severity.INFO, null, "No HDFS dataset on connection " + connectionName, null));
            }
            for (Map.Entry<String, String> e : pathsToSpecs.entrySet()) setAcl(webHdfsUrl, e.getKey(), e.getValue(), labels.get(e.getKey()), msgs);
            return msgs;
        });
    }

    /** The HDFS path of the dataset: its path under the root of its connection. */
    private static String datasetPath(SerializedDataset sd, String projectKey) {
        // The connection named in the dataset params is looked up in the full connection list;
        // with no connection, an unknown one or a non-HDFS one, the root is empty.
        DSSConnection c = sd.params.has("connection") ? SpringUtils.getBean(ConnectionsDAO.class).listUnsafe().get(sd.params.get("connection").getAsString()) : null;
        String root = c instanceof HDFSConnection hdfs ? StringUtils.removeEnd(hdfs.params.root, "/") : "";
        // Example: root "/data/", path "/${projectKey}/sales", project "PRJ" gives
        // "/data/PRJ/sales"; the placeholder is replaced after joining, so one in the root is
        // replaced too.
        return (root + "/" + StringUtils.removeStart(sd.params.get("path").getAsString(), "/")).replace("${projectKey}", projectKey);
    }

    private static HDFSConnection hdfsConnection(AuthCtx authCtx, String connectionName) throws Exception {
        DSSConnection c = SpringUtils.getBean(ConnectionsDAO.class).getMandatoryConnection(authCtx, connectionName);
        if (!(c instanceof HDFSConnection hdfs)) throw new IllegalArgumentException("Not an HDFS connection: " + connectionName);
        return hdfs;
    }

    private static String webHdfsUrl() {
        return SpringUtils.getBean(GeneralSettingsDAO.class).getUnsafeAutoTXN().getMandatoryWebHDFSUrl();
    }

    private static FutureResponse<InfoMessage.InfoMessages> startConnectionSync(AuthCtx authCtx, String connectionName,
            java.util.concurrent.Callable<InfoMessage.InfoMessages> work) throws Exception {
        SimpleFutureThread<InfoMessage.InfoMessages> thread = new SimpleFutureThread<>(authCtx, "hdfs-acls-connection-" + connectionName) {
            @Override
            protected InfoMessage.InfoMessages compute() throws Exception {
                return work.call();
            }

            @Override
            public FuturePayload getPayload() {
                // Unlike the project payload, this one adds no target.
                return FuturePayload.newSimple("sync-hdfs-acls", "Synchronizing HDFS ACLs on connection " + connectionName);
            }
        };
        return SpringUtils.getBean(FutureService.class).runFuture(thread, 2000, new TypeToken<>() {});
    }

    /** Sets the ACL spec on the HDFS path through WebHDFS, and tells how it went in the messages. */
    private static void setAcl(String webHdfsUrl, String hdfsPath, String spec, String label, InfoMessage.InfoMessages msgs) throws Exception {
        // Example: "data/x" becomes "/data/x"; the path itself is not URL-encoded.
        String path = hdfsPath.startsWith("/") ? hdfsPath : "/" + hdfsPath;
        URI uri = URI.create(StringUtils.removeEnd(webHdfsUrl, "/") + "/webhdfs/v1" + path + "?op=SETACL&aclspec="
                + URLEncoder.encode(spec, StandardCharsets.UTF_8));
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30))
                .PUT(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
        // Only 200 counts as success; any other status is logged and recorded with the response
        // body.
        if (r.statusCode() == 200) {
            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.SUCCESS, null, "Set ACLs of " + label, path + ": " + spec));
        } else {
            logger.warn("SETACL on " + path + " failed: HTTP " + r.statusCode() + " " + r.body());
            msgs.addMessage(InfoMessage.of(InfoMessage.Severity.ERROR, null, "Cannot set ACLs of " + label, path + ": HTTP " + r.statusCode() + " " + r.body()));
        }
    }
}
