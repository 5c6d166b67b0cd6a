/*
 * Answers Hive's database and table lists by listing warehouse folders over WebHDFS. The Inspector
 * methods call listFolders, which reads the WebHDFS URL from the general settings on every call,
 * sends a LISTSTATUS GET and keeps only sub-folder names. getMetastoreKind only reflects whether
 * Hadoop is enabled, and every Inspector gives the same results.
 */
package com.daltetra.dip.hive;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Reads the Hive metastore of the Hadoop cluster from its warehouse on HDFS, through WebHDFS (general
 * setting {@code hadoopWebHDFSUrl}): the default database is the warehouse folder
 * {@code /user/hive/warehouse}, every other database its sub-folder {@code <db>.db}, and every table a
 * sub-folder of its database's folder.
 */
@Service
public class MetastoreInspectionService {
    static DKULogger logger = DKULogger.getLogger("dku.hive.metastore");
    static final String WAREHOUSE = "/user/hive/warehouse";
    /**
     * One client is shared by all instances, with a 10-second connect limit; listFolders adds a
     * 30-second limit per listing.
     */
    private static final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    @Autowired private GeneralSettingsDAO generalSettingsDAO;

    /** Reads the metastore; the warehouse gives every caller the same view. */
    public class Inspector {
        /** The databases of the cluster's metastore, the default one (of that name) first. */
        public List<String> listHiveDatabase(String clusterId, String defaultDatabase, AuthCtx authCtx, String projectKey) throws IOException, InterruptedException {
            List<String> ret = new ArrayList<>();
            // The caller's default name goes first without checking the warehouse, since the
            // default database has no .db folder of its own.
            ret.add(defaultDatabase);
            for (String folder : listFolders(WAREHOUSE)) {
                // Warehouse folders [sales.db, orders, tmp.db] give [default, sales, tmp]; orders
                // is a table of the default database, not a database.
                if (folder.endsWith(".db")) ret.add(StringUtils.removeEnd(folder, ".db"));
            }
            return ret;
        }

        /** The tables of a database; the default database is named by defaultDatabase. */
        public List<String> listHiveTables(String clusterId, String database, String defaultDatabase) throws IOException, InterruptedException {
            List<String> ret = new ArrayList<>();
            boolean isDefault = database.equals(defaultDatabase);
            // The default database's tables sit directly in the warehouse beside the other
            // databases' .db folders, so those folders are filtered out. For "sales", the folder
            // /user/hive/warehouse/sales.db is listed whole.
            for (String folder : listFolders(isDefault ? WAREHOUSE : WAREHOUSE + "/" + database + ".db")) {
                if (!isDefault || !folder.endsWith(".db")) ret.add(folder);
            }
            return ret;
        }
    }

    public Inspector newInspector(AuthCtx authCtx, String projectKey) {
        return new Inspector();
    }

    /** Where the metastore is read from: the warehouse on HDFS is the only kind here. */
    public enum MetastoreKind { HDFS_WAREHOUSE }

    /** The kind of the metastore of the instance's Hadoop cluster, or null when there is no cluster. */
    public MetastoreKind getMetastoreKind(AuthCtx authCtx, String projectKey) {
        return HadoopLoader.hadoopEnabled() ? MetastoreKind.HDFS_WAREHOUSE : null;
    }

    public Inspector newInspector(MetastoreKind kind) {
        return new Inspector();
    }

    /** The names of the sub-folders of an HDFS folder (LISTSTATUS). */
    List<String> listFolders(String path) throws IOException, InterruptedException {
        String webHdfsUrl = generalSettingsDAO.getUnsafeAutoTXN().getMandatoryWebHDFSUrl();
        // The whole path is URL-encoded and the encoded slashes are put back, so slashes still
        // separate segments: "/user/hive/warehouse" stays unchanged.
        URI uri = URI.create(StringUtils.removeEnd(webHdfsUrl, "/") + "/webhdfs/v1" + URLEncoder.encode(path, StandardCharsets.UTF_8).replace("%2F", "/")
                + "?op=LISTSTATUS");
        HttpResponse<String> r = client.send(HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString());
        // A missing folder lists as empty, so an unknown database has no tables instead of
        // failing.
        if (r.statusCode() == 404) return new ArrayList<>();
        if (r.statusCode() != 200) throw new IOException("Cannot list HDFS folder " + path + ": HTTP " + r.statusCode() + " " + r.body());
        List<String> ret = new ArrayList<>();
        // Reads FileStatuses.FileStatus[] from the answer and keeps the pathSuffix of DIRECTORY
        // entries; plain files are skipped.
        for (JsonElement e : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonObject("FileStatuses").getAsJsonArray("FileStatus")) {
            if ("DIRECTORY".equals(e.getAsJsonObject().get("type").getAsString())) ret.add(e.getAsJsonObject().get("pathSuffix").getAsString());
        }
        return ret;
    }
}
