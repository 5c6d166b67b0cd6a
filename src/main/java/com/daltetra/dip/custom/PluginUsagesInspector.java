/*
 * Answers which projects' recipes, datasets and webapps use a given plugin. The getUsages without
 * AuthCtx lists the component folders of every loaded plugin to map each object type to the plugin
 * that provides it. It then walks the projects in one read transaction and hands each object's
 * type to inspect. The AuthCtx variant looks up the plugin and checks project access first, reuses
 * that scan, then drops usages in projects the caller cannot read.
 * restrictToAdminAndDevPluginDeveloper is a separate gate that callers apply before acting on a
 * plugin.
 */
package com.daltetra.dip.custom;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.RegularPluginsRegistryService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppsService;

/**
 * Finds the recipes, datasets and webapps made by plugin components. A component is a folder of the
 * plugin's {@code custom-recipes}, {@code python-connectors} or {@code webapps}; the objects it makes have
 * its name, behind a prefix of their kind ({@code webapp_<plugin>_} for webapps), as type.
 */
@Service
public class PluginUsagesInspector {
    @Autowired private PluginsLoadService pluginsLoadService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private WebAppsService webAppsService;
    @Autowired private RegularPluginsRegistryService registryService;
    @Autowired private DevPluginsService devPluginsService;
    @Autowired private IPermissionsService permissionsService;

    /**
     * Maps each component folder to the type prefix of the objects its components make; its values
     * also decide, in inspect, which types count as plugin types.
     */
    private static final Map<String, String> TYPE_PREFIX_BY_COMPONENT_FOLDER = Map.of(
            "custom-recipes", "CustomCode_", "python-connectors", "CustomPython_", "webapps", "webapp_");

    public static class PluginUsage {
        public String objectType;
        public String projectKey;
        public String objectId;
        public String elementType;
    }

    public static class PluginUsages {
        public final List<PluginUsage> usages = new ArrayList<>();
        /** Plugin types that objects have and no loaded plugin provides: usages of them may be missed. */
        public final Set<String> missingTypes = new TreeSet<>();
    }

    /** The uses of the plugin's components in the project, or in every project when projectKey is null; runs in its own read. */
    public PluginUsages getUsages(String projectKey, String pluginId) {
        // Maps each type to the id of the plugin providing it. Only webapp types carry the plugin
        // id, so two plugins with a recipe or connector folder of the same name map to one key,
        // and the plugin listed later wins.
        Map<String, String> pluginByType = new HashMap<>();
        for (InstalledPluginDesc p : pluginsLoadService.getLoadedPlugins()) {
            TYPE_PREFIX_BY_COMPONENT_FOLDER.forEach((folder, prefix) -> {
                // list() gives null when the folder is missing or unreadable, and the plugin then
                // adds no types for that folder.
                String[] components = new File(p.folder, folder).list();
                // Example: plugin p with webapps/w and custom-recipes/r gives the types webapp_p_w
                // and CustomCode_r, both mapped to p.
                String typePrefix = folder.equals("webapps") ? prefix + p.desc.id + "_" : prefix;
                if (components != null) for (String c : components) pluginByType.put(typePrefix + c, p.desc.id);
            });
        }
        PluginUsages ret = new PluginUsages();
        try (Transaction t = transactionService.beginRead()) {
            // A null key means every project listed by projectsService; otherwise only the given
            // one, without checking that it exists.
            for (String pk : projectKey == null ? projectsService.listKeys() : List.of(projectKey)) {
                // Recipes and datasets are identified by name, webapps by id.
                for (SerializedRecipe r : recipesDAO.listUnsafe(pk)) inspect(ret, pluginByType, pluginId, "RECIPE", pk, r.name, r.type);
                for (SerializedDataset d : datasetsDAO.listUnsafe(pk)) inspect(ret, pluginByType, pluginId, "DATASET", pk, d.name, d.type);
                for (WebApp w : webAppsService.listUnsafe(pk)) inspect(ret, pluginByType, pluginId, "WEB_APP", pk, w.id, w.type);
            }
        }
        return ret;
    }

    /**
     * The uses of the known plugin in the project (the caller must read its configuration), or in every
     * project the caller reads when projectKey is null.
     */
    public PluginUsages getUsages(AuthCtx authCtx, String projectKey, String pluginId) throws DKUSecurityException {
        // The returned description is not used; only the lookup of the plugin is wanted here.
        registryService.getInstalledDescMand(pluginId);
        // The permission check has its own read transaction, closed before the scan opens another.
        try (Transaction t = transactionService.beginRead()) {
            // With no project key there is no upfront check, and the filter below alone limits the
            // result.
            if (projectKey != null) permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        PluginUsages ret = getUsages(projectKey, pluginId);
        try (Transaction t = transactionService.beginRead()) {
            // Each usage is kept only if the caller has READ_CONF on its project, checked project
            // by project in a third read.
            ret.usages.removeIf(u -> !permissionsService.hasProjectPrivilege(authCtx, u.projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF));
        }
        return ret;
    }

    /** Admins may act on any plugin, plugin developers on dev plugins only. */
    public void restrictToAdminAndDevPluginDeveloper(AuthCtx authCtx, String pluginId) throws DKUSecurityException {
        // Admins pass for any plugin.
        if (authCtx.isAdmin()) return;
        // Anyone else needs both the plugin development permission and a plugin that
        // devPluginsService reports as a dev plugin; lacking either throws.
        if (!authCtx.getPermissions().mayDevelopPlugins() || !devPluginsService.isPluginDev(pluginId)) {
            throw new UnauthorizedException("Action forbidden", "plugin-delete");
        }
    }

    private static void inspect(PluginUsages ret, Map<String, String> pluginByType, String pluginId, String objectType, String projectKey, String id, String type) {
        // Types without one of the component prefixes are ignored: they are neither usages nor
        // missing types.
        if (type == null || TYPE_PREFIX_BY_COMPONENT_FOLDER.values().stream().noneMatch(type::startsWith)) return;
        String provider = pluginByType.get(type);
        if (provider == null) {
            // A plugin-prefixed type that no loaded plugin provides is recorded whatever pluginId
            // is asked for; the TreeSet keeps these sorted and unique.
            ret.missingTypes.add(type);
        } else if (provider.equals(pluginId)) {
            PluginUsage u = new PluginUsage();
            u.objectType = objectType;
            u.projectKey = projectKey;
            u.objectId = id;
            u.elementType = type;
            ret.usages.add(u);
        }
    }
}
