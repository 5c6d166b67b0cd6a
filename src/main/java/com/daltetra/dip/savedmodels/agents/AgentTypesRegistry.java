/*
 * Looks up plugin agent types on disk at each call. findMeta walks the python-agents subfolders of
 * every loaded plugin, builds a type name from the plugin id and the folder name, and parses the
 * matching agent.json into an AgentTypeMeta. hasParamsClass and getMeta both go through it: the
 * first answers with a null check, and the second throws when nothing matches. Nothing is cached,
 * so a plugin that is loaded or removed is seen at the next call.
 */
package com.daltetra.dip.savedmodels.agents;

import java.io.File;

import com.daltetra.dip.coremodel.DkuComponentMetadataWithCategory;
import com.daltetra.dip.plugins.PluginsLoadService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * The agent types of plugins: {@code agent_<plugin>_<agent>} for each {@code python-agents/<agent>/agent.json}
 * of a loaded plugin.
 */
public class AgentTypesRegistry {
    static DKULogger logger = DKULogger.getLogger("dku.agents.types");

    /** What an agent component says of itself in its {@code agent.json}. */
    public static class AgentDesc {
        public DkuComponentMetadataWithCategory meta = new DkuComponentMetadataWithCategory();
    }

    /** An agent type of a plugin: its folder and its descriptor. */
    public static class AgentTypeMeta {
        public final String agentType;
        public final String ownerPluginId;
        public final File folder;
        private final AgentDesc agentDesc;

        AgentTypeMeta(String agentType, String ownerPluginId, File folder, AgentDesc agentDesc) {
            this.agentType = agentType;
            this.ownerPluginId = ownerPluginId;
            this.folder = folder;
            this.agentDesc = agentDesc;
        }

        public AgentDesc getAgentDesc() {
            return agentDesc;
        }
    }

    /** Whether a loaded plugin gives that agent type, with a readable descriptor. */
    public static boolean hasParamsClass(String agentType) {
        return findMeta(agentType) != null;
    }

    /** The agent type; fails (400) for one no loaded plugin gives. */
    public static AgentTypeMeta getMeta(String agentType) {
        AgentTypeMeta meta = findMeta(agentType);
        if (meta == null) throw new IllegalArgumentException("Unknown plugin agent type: " + agentType);
        return meta;
    }

    /**
     * The plugin id and the folder name are joined with underscores, so plugin p1 with folder chat
     * gives agent_p1_chat. Ids or folder names may themselves hold underscores, so two pairs can
     * give the same name. In that case the first one found in plugin load order wins.
     */
    private static AgentTypeMeta findMeta(String agentType) {
        if (agentType == null) return null;
        for (InstalledPluginDesc plugin : SpringUtils.getBean(PluginsLoadService.class).getLoadedPlugins()) {
            File[] folders = new File(plugin.folder, "python-agents").listFiles(File::isDirectory);
            // listFiles gives null when python-agents is absent or cannot be listed, so such a
            // plugin is skipped.
            if (folders == null) continue;
            for (File folder : folders) {
                File descFile = new File(folder, "agent.json");
                if (!agentType.equals("agent_" + plugin.desc.id + "_" + folder.getName()) || !descFile.isFile()) continue;
                try {
                    return new AgentTypeMeta(agentType, plugin.desc.id, folder, JSON.parseFile(descFile, AgentDesc.class));
                } catch (Exception e) {
                    logger.warn("Agent type not loaded, unreadable " + descFile, e);
                    return null;
                }
            }
        }
        return null;
    }
}
