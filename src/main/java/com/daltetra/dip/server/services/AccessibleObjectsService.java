/*
 * Lists the agent tools a project may use: first its own, then, for every other project, each
 * exposed object of that type with a rule whose target is this project. Each exposed name is
 * looked up in the agent tools of its owning project, so an entry appears only while the tool
 * still exists.
 */
package com.daltetra.dip.server.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.agents.tools.AgentToolsDAO;
import com.daltetra.dip.coremodel.ExposedObject;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.AuthCtx;

/**
 * The objects a project can use: its own, and those other projects share with it. Read in the thread's
 * transaction, with no check of the caller's rights on the other projects.
 */
@Service
public class AccessibleObjectsService {
    @Autowired private ProjectsService projectsService;
    @Autowired private AgentToolsDAO agentToolsDAO;

    /** An object usable from a project, and the project it lives in. */
    public static class AccessibleObject {
        public String projectKey;
        public String id;
        public Object object;

        AccessibleObject(String projectKey, String id, Object object) {
            this.projectKey = projectKey;
            this.id = id;
            this.object = object;
        }
    }

    /** The objects of the type the project owns or is shared (agent tools only). */
    public List<AccessibleObject> listAccessibleObjectsUnsafe(AuthCtx authCtx, String projectKey, ITaggingService.TaggableType type,
                                                              SerializedProject.ReaderAuthorization.Mode mode) {
        // Every type other than agent tools is rejected before anything is read.
        if (type != ITaggingService.TaggableType.AGENT_TOOL) throw new UnsupportedOperationException("Cannot list accessible objects of type " + type);
        List<AccessibleObject> ret = new ArrayList<>();
        agentToolsDAO.listUnsafe(projectKey).forEach(t -> ret.add(new AccessibleObject(projectKey, t.id, t)));
        for (String other : projectsService.listProjectKeys()) {
            // The project's own tools were already added above, so it is skipped here.
            if (other.equals(projectKey)) continue;
            SerializedProject p = projectsService.getOrNullUnsafe(other);
            // A key with no readable project is skipped rather than failing the whole list.
            if (p == null) continue;
            for (ExposedObject eo : p.exposedObjects.objects) {
                // An exposed object is used only if it has the asked type and at least one of its
                // rules targets this project.
                if (eo.type != type || eo.rules.stream().noneMatch(r -> projectKey.equals(r.targetProject))) continue;
                Object o = agentToolsDAO.getOrNullUnsafe(other, eo.localName);
                // Exposed names whose tool no longer exists are left out silently.
                if (o != null) ret.add(new AccessibleObject(other, eo.localName, o));
            }
        }
        return ret;
    }
}
