/*
 * Serves the plugin settings screen. get joins the stored settings with the params the plugin
 * declares. save drops those params, stores the settings and records whether the code env changed.
 * handleSavePostActions, run directly or through getSavePostActionFuture, then reads only the
 * result that save returned. The scope is the project key, or null for instance-wide settings.
 * Both get and save first check that the plugin exists and, when a project is given, that the
 * project exists too.
 */
package com.daltetra.dip.plugins;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.code.CodeEnvUtilsBase;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonObject;

/**
 * Reads and saves a plugin's settings (instance-wide, or for one project), then checks them against
 * what the plugin declares.
 */
@Service
public class PluginSettingsAccessService {
    static DKULogger logger = DKULogger.getLogger("dku.plugins.settings");

    @Autowired private RegularPluginsRegistryService registryService;
    @Autowired private ProjectsService projectsService;

    /** The settings as the UI edits them; {@code params} (what the plugin declares) is read-only. */
    public static class PluginUISettings extends IPluginsRegistryService.PluginSettings {
        /**
         * Always set from the installed plugin.json by get, and cleared by save.
         */
        public List<PluginDesc.ParamDesc> params;
    }

    public static class PluginSettingsSaveResult {
        public String pluginId;
        public String projectKey;
        public PluginUISettings settings;
        /**
         * The post actions check that the code env exists only when this is true.
         */
        public boolean codeEnvChanged;
    }

    private static String scope(String projectKey) {
        // Blank keys (null, empty or spaces only) all mean instance-wide, so "" and "  " reach the
        // registry as null.
        return StringUtils.isBlank(projectKey) ? null : projectKey;
    }

    /** In the thread's transaction. */
    public PluginUISettings get(AuthCtx authCtx, String pluginId, String projectKey) {
        // An unknown plugin fails here, before any settings are read.
        InstalledPluginDesc ipd = registryService.getInstalledDescMand(pluginId);
        // Only checks that the project exists; the returned project is discarded.
        if (scope(projectKey) != null) projectsService.getMandatoryUnsafe(projectKey);
        // The settings are read straight into PluginUISettings, so the same object can carry
        // params back to the UI.
        PluginUISettings ret = registryService.getSettings(scope(projectKey), pluginId, PluginUISettings.class);
        // Whatever was stored under params is replaced, so the list always reflects the installed
        // plugin.json.
        ret.params = ipd.desc.params;
        return ret;
    }

    /** In the thread's write transaction; a blank projectKey saves the instance-wide settings. */
    public PluginSettingsSaveResult save(AuthCtx authCtx, String pluginId, String projectKey, PluginUISettings settings) {
        registryService.getInstalledDescMand(pluginId);
        if (scope(projectKey) != null) projectsService.getMandatoryUnsafe(projectKey);
        // Read before saving, so that the old code env can be compared with the new one
        // afterwards.
        IPluginsRegistryService.PluginSettings previous = registryService.getSettings(scope(projectKey), pluginId, IPluginsRegistryService.PluginSettings.class);
        // params is for display only; clearing it keeps it out of what saveSettings receives. This
        // changes the caller's object.
        settings.params = null;
        // An empty object replaces a null config, so the post actions can call has on it without a
        // null check.
        if (settings.config == null) settings.config = new JsonObject();
        registryService.saveSettings(scope(projectKey), pluginId, settings);
        PluginSettingsSaveResult ret = new PluginSettingsSaveResult();
        ret.pluginId = pluginId;
        ret.projectKey = scope(projectKey);
        ret.settings = settings;
        // StringUtils.equals treats two nulls as equal, so a change from null to null is no
        // change, while a change from null to a name is one.
        ret.codeEnvChanged = !StringUtils.equals(previous.codeEnvName, settings.codeEnvName);
        return ret;
    }

    /**
     * Checks the saved settings: mandatory params without a value, and a code env that does not exist.
     * The progress argument is unused here (no long step).
     */
    public InfoMessage.InfoMessages handleSavePostActions(PluginSettingsSaveResult result, Object progress) {
        InfoMessage.InfoMessages ret = new InfoMessage.InfoMessages();
        // The lookup returns null instead of failing, so a plugin removed since the save just
        // skips the param checks.
        InstalledPluginDesc ipd = registryService.getInstalledDesc(result.pluginId);
        if (ipd != null) {
            for (PluginDesc.ParamDesc p : ipd.desc.params) {
                // A param warns only when it is mandatory, has no default, and is either missing
                // from config or JSON null; an empty string counts as a value. A mandatory token
                // with no default and a config of {} gives one warning.
                if (p.mandatory && p.defaultValue == null && (!result.settings.config.has(p.name) || result.settings.config.get(p.name).isJsonNull())) {
                    ret.withWarningV(IPluginsRegistryService.PluginCodes.WARN_PLUGIN_SETTINGS_INVALID, "Mandatory parameter '%s' has no value", p.name);
                }
            }
        }
        // The check runs only when the env changed and is not blank, so an env that was already
        // missing and was left as it is does not warn again.
        if (result.codeEnvChanged && StringUtils.isNotBlank(result.settings.codeEnvName)
                && !CodeEnvUtilsBase.getEnvNamesSet().contains(result.settings.codeEnvName)) {
            ret.withWarningV(IPluginsRegistryService.PluginCodes.WARN_PLUGIN_SETTINGS_INVALID, "Code env '%s' does not exist", result.settings.codeEnvName);
        }
        return ret;
    }

    public FutureThreadBase<InfoMessage.InfoMessages> getSavePostActionFuture(AuthCtx authCtx, String pluginId, PluginSettingsSaveResult result) {
        // Wraps handleSavePostActions as a future task under the caller's auth context, with no
        // progress object; the task is returned unstarted, and pluginId serves only as the label
        // in the payload.
        return new SimpleFutureThread<InfoMessage.InfoMessages>(authCtx, "plugin-settings-post-actions") {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin-settings-post-actions", "Post-save actions of plugin " + pluginId);
            }

            @Override
            protected InfoMessage.InfoMessages compute() {
                return handleSavePostActions(result, null);
            }
        };
    }
}
