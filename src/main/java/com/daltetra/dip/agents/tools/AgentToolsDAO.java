package com.daltetra.dip.agents.tools;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The agent tools of projects, stored as {@code config/projects/<KEY>/agent_tools/<id>.json}.
 */
@Service
public class AgentToolsDAO extends ProjectObjectsDAO<AgentTool> {
    public AgentToolsDAO() {
        super("agent_tools", "Agent tool", AgentTool.class);
    }

    @Override
    protected void locate(AgentTool o, String projectKey, String id) {
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(AgentTool o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
