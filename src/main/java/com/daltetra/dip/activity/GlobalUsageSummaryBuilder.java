/*
 * Builds a GlobalUsageSummary inside one read transaction. It lists the project keys, counts each
 * project's objects with buildProjectUsage and adds them into the totals, then counts users and
 * groups from users.json and connections from ConnectionsDAO. Datasets, recipes and scenarios are
 * counted through their DAOs or services, and the other kinds by the names found in their folder
 * under projects/<key>/. Every map is a TreeMap, so keys come out sorted whatever order they were
 * added in.
 */
package com.daltetra.dip.activity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ScenariosService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Counts what the instance holds, from its configuration: projects and their objects (in total and,
 * when asked, per project), users, groups and connections.
 */
public class GlobalUsageSummaryBuilder {
    /** The folders of a project whose JSON files are each one object of a kind. */
    private static final Map<String, String> KIND_FOLDERS = new LinkedHashMap<>();
    static {
        // Keys become the names in ObjectsUsage.counts. Values are folder paths relative to the
        // project folder and may contain a slash for nested folders.
        KIND_FOLDERS.put("managedFolders", "managed_folders");
        KIND_FOLDERS.put("savedModels", "saved_models");
        KIND_FOLDERS.put("modelEvaluationStores", "model_evaluation_stores");
        KIND_FOLDERS.put("streamingEndpoints", "streaming-endpoints");
        KIND_FOLDERS.put("flowZones", "zones");
        KIND_FOLDERS.put("sqlNotebooks", "sql_notebooks");
        KIND_FOLDERS.put("webapps", "web_apps");
        KIND_FOLDERS.put("dashboards", "dashboards");
        KIND_FOLDERS.put("insights", "insights");
        KIND_FOLDERS.put("wikiArticles", "wiki/articles");
        KIND_FOLDERS.put("statisticsWorksheets", "statistics/worksheets");
        KIND_FOLDERS.put("codeStudios", "code-studios");
    }

    public static class ObjectsUsage {
        /** The number of objects of each kind. */
        public Map<String, Integer> counts = new TreeMap<>();
        public Map<String, Integer> datasetsByType = new TreeMap<>();
        public Map<String, Integer> recipesByType = new TreeMap<>();

        /**
         * Sums key by key, and a key found only in other is added with its value, so adding into
         * an empty usage copies it.
         */
        void add(ObjectsUsage other) {
            other.counts.forEach((k, v) -> counts.merge(k, v, Integer::sum));
            other.datasetsByType.forEach((k, v) -> datasetsByType.merge(k, v, Integer::sum));
            other.recipesByType.forEach((k, v) -> recipesByType.merge(k, v, Integer::sum));
        }
    }

    public static class GlobalUsageSummary {
        /**
         * Milliseconds since the epoch, taken before any reading starts.
         */
        public long computedOn;
        public int projects;
        public ObjectsUsage objects = new ObjectsUsage();
        public int users;
        public int enabledUsers;
        public Map<String, Integer> usersByProfile = new TreeMap<>();
        public int groups;
        public int connections;
        public Map<String, Integer> connectionsByType = new TreeMap<>();
        /** By project key; only when asked. */
        public Map<String, ObjectsUsage> perProject;
    }

    public GlobalUsageSummary buildGlobalSummary(boolean withPerProject) {
        GlobalUsageSummary ret = new GlobalUsageSummary();
        ret.computedOn = System.currentTimeMillis();
        if (withPerProject) ret.perProject = new TreeMap<>();
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            List<String> keys = SpringUtils.getBean(ProjectsService.class).listKeys();
            ret.projects = keys.size();
            for (String projectKey : keys) {
                // The same ObjectsUsage goes into perProject and into the totals. add copies its
                // numbers into the totals, which remain a separate object.
                ObjectsUsage pu = buildProjectUsage(t, projectKey);
                ret.objects.add(pu);
                if (withPerProject) ret.perProject.put(projectKey, pu);
            }
            // When this gives null, users, enabled users and groups all stay at zero.
            JsonObject users = t.readObjectUnsafe("users.json", JsonObject.class);
            if (users != null && users.has("users")) {
                for (JsonElement u : users.getAsJsonArray("users")) {
                    JsonObject o = u.getAsJsonObject();
                    ret.users++;
                    // A user without an "enabled" field counts as enabled; a user with "enabled":
                    // false counts only toward users.
                    if (!o.has("enabled") || o.get("enabled").getAsBoolean()) ret.enabledUsers++;
                    // A profile that is absent or JSON null is counted under "NONE".
                    String profile = o.has("userProfile") && !o.get("userProfile").isJsonNull() ? o.get("userProfile").getAsString() : "NONE";
                    ret.usersByProfile.merge(profile, 1, Integer::sum);
                }
            }
            if (users != null && users.has("groups")) ret.groups = users.getAsJsonArray("groups").size();
            for (DSSConnection c : SpringUtils.getBean(ConnectionsDAO.class).listUnsafe().values()) {
                ret.connections++;
                // Each connection counts once in the total and once under its type.
                ret.connectionsByType.merge(c.getType(), 1, Integer::sum);
            }
        }
        return ret;
    }

    private static ObjectsUsage buildProjectUsage(Transaction t, String projectKey) {
        ObjectsUsage u = new ObjectsUsage();
        List<SerializedDataset> datasets = SpringUtils.getBean(DatasetsDAO.class).listUnsafe(projectKey);
        u.counts.put("datasets", datasets.size());
        // String.valueOf turns a null type into the key "null" instead of failing.
        for (SerializedDataset d : datasets) u.datasetsByType.merge(String.valueOf(d.type), 1, Integer::sum);
        List<SerializedRecipe> recipes = SpringUtils.getBean(RecipesDAO.class).listUnsafe(projectKey);
        u.counts.put("recipes", recipes.size());
        for (SerializedRecipe r : recipes) u.recipesByType.merge(String.valueOf(r.type), 1, Integer::sum);
        List<Scenario> scenarios = SpringUtils.getBean(ScenariosService.class).listUnsafe(projectKey);
        u.counts.put("scenarios", scenarios.size());
        // Counts, among all the scenarios listed above, those whose active flag is set.
        u.counts.put("activeScenarios", (int) scenarios.stream().filter(s -> s.active).count());
        String root = "projects/" + projectKey + "/";
        KIND_FOLDERS.forEach((kind, folder) -> u.counts.put(kind, t.listJsonNames(root + folder).size()));
        // Every name under analysis counts whatever its extension, unlike the notebooks below,
        // where only .ipynb names count.
        u.counts.put("analyses", t.listNames(root + "analysis").size());
        u.counts.put("jupyterNotebooks", (int) t.listNames(root + "ipython_notebooks").stream().filter(n -> n.endsWith(".ipynb")).count());
        return u;
    }
}
