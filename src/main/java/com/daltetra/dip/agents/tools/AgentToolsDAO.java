/*
 * Binds the generic project-object store to agent tools under the agent-tools folder, with the
 * label Agent tool; the two overrides set and read the project key and id that place a tool.
 */
package com.daltetra.dip.agents.tools;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The agent tools of projects, stored as {@code config/projects/<KEY>/agent-tools/<id>.json}.
 */
@Service
public class AgentToolsDAO extends ProjectObjectsDAO<AgentTool> {
    public AgentToolsDAO() {
        super("agent-tools", "Agent tool", AgentTool.class);
    }

    /**
     * Sets the pair that getLoc reads back, so a tool placed here is found again at the same
     * location.
     */
    @Override
    protected void locate(AgentTool tool, String projectKey, String id) {
        tool.projectKey = projectKey;
        tool.id = id;
    }

    @Override
    protected AnyLoc getLoc(AgentTool tool) {
        return new AnyLoc(tool.projectKey, tool.id);
    }
}
