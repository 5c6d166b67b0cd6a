/*
 * Stores labeling tasks per project through the generic project-object DAO, under the folder name
 * "labeling_tasks".
 */
package com.daltetra.dip.labeling;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The labeling tasks of projects, stored as {@code config/projects/<KEY>/labeling_tasks/<id>.json}.
 */
@Service
public class LabelingTasksDAO extends ProjectObjectsDAO<LabelingTask> {
    public LabelingTasksDAO() {
        super("labeling_tasks", "Labeling task", LabelingTask.class);
    }

    @Override
    protected void locate(LabelingTask o, String projectKey, String id) {
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(LabelingTask o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
