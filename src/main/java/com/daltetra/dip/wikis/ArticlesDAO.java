/*
 * Adds the article's markdown payload to the generic project-object storage, as a sibling file
 * that is written, read and deleted together with the JSON metadata. locate and getLoc tie each
 * stored article back to its project and id.
 */
package com.daltetra.dip.wikis;

import org.springframework.stereotype.Service;

import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;

/**
 * The wiki articles of projects, stored as {@code config/projects/<KEY>/wiki/articles/<id>.json},
 * with their text as {@code <id>.md} beside it; read and written in the thread's transaction, with
 * no permission check.
 */
@Service
public class ArticlesDAO extends ProjectObjectsDAO<Article> {
    public ArticlesDAO() {
        super("wiki/articles", "Article", Article.class);
    }

    @Override
    protected void locate(Article a, String projectKey, String id) {
        a.projectKey = projectKey;
        a.id = id;
    }

    @Override
    protected AnyLoc getLoc(Article a) {
        return new AnyLoc(a.projectKey, a.id);
    }

    String payloadPath(String projectKey, String id) {
        // Placed under dir(projectKey), the same directory as the metadata, e.g. id Intro gives
        // .../Intro.md.
        return dir(projectKey) + "/" + id + ".md";
    }

    public String getPayloadOrNull(String projectKey, String id) {
        // A null id, or one containing a slash or .., yields null rather than a path that could
        // leave the articles directory.
        if (id == null || id.contains("/") || id.contains("..")) return null;
        return TransactionContext.retrieve().readStringUnsafe(payloadPath(projectKey, id));
    }

    /** Saves the article, and its payload unless null. */
    public void save(Article a, String payload) {
        // Metadata is saved first; a null payload leaves any existing .md file untouched.
        save(a);
        if (payload != null) TransactionContext.retrieveWrite().writeString(payloadPath(a.projectKey, a.id), payload);
    }

    @Override
    public void delete(String projectKey, String id) {
        super.delete(projectKey, id);
        // Checked first, so an article that never had a payload can still be deleted.
        if (TransactionContext.retrieve().exists(payloadPath(projectKey, id))) {
            TransactionContext.retrieveWrite().delete(payloadPath(projectKey, id));
        }
    }
}
