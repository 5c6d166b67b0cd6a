/*
 * Persists knowledge banks through the DAO and ties their lifecycle to the write transaction
 * already open on the thread. save stamps version metadata from that transaction's user. delete
 * removes the definition at once but the vectors only after commit.
 */
package com.daltetra.dip.llm.retrieval;

import java.io.IOException;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObjectRef;
import com.daltetra.dip.transactions.TransactionContext;

/**
 * Saves and deletes knowledge banks in the thread's write transaction, with no permission check.
 */
@Service
public class RetrievableKnowledgeCRUDService {
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;
    @Autowired private VectorStoreService vectorStoreService;
    @Autowired private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

    /** Saves the bank; unless asked to keep its version tag, stamps it (and a first creation tag) with the transaction's user. */
    public RetrievableKnowledge save(RetrievableKnowledge rk, boolean keepVersionTag) {
        if (!keepVersionTag) {
            String user = TransactionContext.retrieveWrite().getUser().getIdentifier();
            // The stored copy supplies the tags to carry forward: the creation tag is kept as it
            // is and the version tag is advanced with next. Only the first save of a bank creates
            // both from scratch.
            RetrievableKnowledge existing = retrievableKnowledgeDAO.getOrNullUnsafe(rk.projectKey, rk.id);
            rk.creationTag = existing != null && existing.creationTag != null ? existing.creationTag : new VersionTag(user);
            rk.versionTag = existing != null && existing.versionTag != null ? existing.versionTag.next(user) : new VersionTag(user);
        }
        retrievableKnowledgeDAO.save(rk);
        return rk;
    }

    /**
     * Deletes the bank and, once the transaction is committed, its local vector store; adds it to the
     * objects deleted by this operation.
     */
    public void delete(AuthCtx authCtx, String projectKey, String id, Set<TaggableObjectRef> deleted) throws IOException {
        // Read before deleting, because the ref and the full id used below need the bank's fields.
        RetrievableKnowledge rk = retrievableKnowledgeDAO.getMandatoryUnsafe(projectKey, id);
        retrievableKnowledgeDAO.delete(projectKey, id);
        neverBuiltComputablesCacheService.remove(new TaggableObjectRef(rk));
        deleted.add(new TaggableObjectRef(rk));
        // Deferred so that a rolled-back transaction leaves the vectors in place. A failed removal
        // is only logged, since the commit has already happened.
        TransactionContext.retrieveWrite().afterCommit(() -> {
            try {
                vectorStoreService.delete(projectKey, id);
            } catch (IOException e) {
                VectorStoreService.logger.warn("Cannot remove the vector store of knowledge bank " + rk.getFullId(), e);
            }
        });
    }
}
