/*
 * listBadges reads the project and its saved models through the two injected services and builds
 * an ordered badge list with no duplicates. The app-kind badges come first, then one badge per
 * kind of saved model found, in the order the models are listed.
 */
package com.daltetra.dip.badges;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.server.services.ProjectsService;

/**
 * Badges of projects, from the kind of project and the kinds of its saved models, indexed by the
 * catalog; read in the thread's transaction.
 */
@Service
public class ProjectTypeBadgesService {
    @Autowired private ProjectsService projectsService;
    @Autowired private SavedModelsDAO savedModelsDAO;

    public enum Badge {
        APP_TEMPLATE, APP_INSTANCE, BUSINESS_APP, MACHINE_LEARNING, GENERATIVE_AI, AGENTS
    }

    /** The project's badges, each once; none for a project that does not exist. */
    public List<Badge> listBadges(String projectKey) {
        List<Badge> ret = new ArrayList<>();
        SerializedProject project = projectsService.getOrNullUnsafe(projectKey);
        if (project == null) return ret;
        // APP_TEMPLATE and APP_INSTANCE test the same field, so at most one of them is added.
        // BUSINESS_APP comes from projectType and can join either.
        if (project.projectAppType == SerializedProject.ProjectAppType.APP_TEMPLATE) ret.add(Badge.APP_TEMPLATE);
        if (project.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) ret.add(Badge.APP_INSTANCE);
        if (project.projectType == SerializedProject.ProjectType.BUSINESS_APP) ret.add(Badge.BUSINESS_APP);
        for (SavedModel sm : savedModelsDAO.listUnsafe(projectKey)) {
            // A saved model with no type counts as MACHINE_LEARNING, as does any type the switch
            // does not name. E.g. models of types null, LLM_GENERIC and PYTHON_AGENT add
            // MACHINE_LEARNING, GENERATIVE_AI and AGENTS, in that order.
            Badge badge = sm.savedModelType == null ? Badge.MACHINE_LEARNING : switch (sm.savedModelType) {
                case LLM_GENERIC, RETRIEVAL_AUGMENTED_LLM -> Badge.GENERATIVE_AI;
                case PYTHON_AGENT, TOOLS_USING_AGENT, STRUCTURED_AGENT, PLUGIN_AGENT -> Badge.AGENTS;
                default -> Badge.MACHINE_LEARNING;
            };
            if (!ret.contains(badge)) ret.add(badge);
        }
        return ret;
    }
}
