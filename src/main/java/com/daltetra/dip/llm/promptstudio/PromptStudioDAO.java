/*
 * Binds prompt studios to the generic project-object store under the folder prompt_studios.
 */
package com.daltetra.dip.llm.promptstudio;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.util.AnyLoc;

/**
 * The prompt studios of projects, stored as {@code config/projects/<KEY>/prompt_studios/<id>.json}.
 */
@Service
public class PromptStudioDAO extends ProjectObjectsDAO<PromptStudio> {
    public PromptStudioDAO() {
        super("prompt_studios", "Prompt studio", PromptStudio.class);
    }

    @Override
    protected void locate(PromptStudio o, String projectKey, String id) {
        // Key and id come from the storage location, and getLoc turns the same pair back into one,
        // so the two must stay symmetric.
        o.projectKey = projectKey;
        o.id = id;
    }

    @Override
    protected AnyLoc getLoc(PromptStudio o) {
        return new AnyLoc(o.projectKey, o.id);
    }
}
