package com.daltetra.dip.server.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.RandomStringUtils;
import org.springframework.stereotype.Service;

import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool;
import com.daltetra.dip.dataflow.graphtools.AbstractFlowTool.UserSessionsInProject;
import com.daltetra.dip.dataflow.graphtools.PropagateSchemaTool;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.google.gson.JsonObject;

/**
 * The flow tools users have open, per user and project, kept in memory until stopped.
 */
@Service
public class FlowToolsService {
    private final Map<String, UserSessionsInProject> sessions = new ConcurrentHashMap<>();

    private UserSessionsInProject sessions(AuthCtx authCtx, String projectKey) {
        return sessions.computeIfAbsent(authCtx.getIdentifier() + "\u0000" + projectKey, k -> new UserSessionsInProject());
    }

    public UserSessionsInProject startTool(AuthCtx authCtx, String projectKey, String type, JsonObject options) {
        AbstractFlowTool tool;
        if (PropagateSchemaTool.TYPE.equals(type)) {
            tool = new PropagateSchemaTool();
        } else {
            throw new IllegalArgumentException("Unknown flow tool type: " + type);
        }
        SpringUtils.getInstance().autowire(tool);
        tool.id = RandomStringUtils.randomAlphanumeric(8);
        tool.projectKey = projectKey;
        tool.init(authCtx, options == null ? new JsonObject() : options);
        UserSessionsInProject s = sessions(authCtx, projectKey);
        synchronized (s) {
            s.tools.put(tool.id, tool);
            s.currentId = tool.id;
        }
        return s;
    }

    public AbstractFlowTool getHandler(AuthCtx authCtx, String projectKey, String toolId) {
        AbstractFlowTool tool = sessions(authCtx, projectKey).tools.get(toolId);
        if (tool == null) throw new NotFoundException("No flow tool " + toolId + " open on project " + projectKey);
        return tool;
    }

    public void stopTool(AuthCtx authCtx, String projectKey, String toolId) {
        UserSessionsInProject s = sessions(authCtx, projectKey);
        synchronized (s) {
            if (s.tools.remove(toolId) == null) throw new NotFoundException("No flow tool " + toolId + " open on project " + projectKey);
            if (toolId.equals(s.currentId)) s.currentId = null;
        }
    }
}
