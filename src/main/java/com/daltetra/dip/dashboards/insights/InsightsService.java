/*
 * Lists, reads, creates, saves and deletes the insights of a project through a DAO keyed by
 * project key and id. Methods with Unsafe in their name check no permission; listUnsafeVisible
 * filters by the caller's rights. A new insight first gets an id and owner from
 * setIdAndOwnerOnNewInsight; save then checks its type, stamps its version tags, converts its
 * params and keeps its payload before writing. Removing the insight's content files waits until
 * the transaction commits.
 */
package com.daltetra.dip.dashboards.insights;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

/**
 * The insights of projects, in the thread's transaction.
 */
@Service
public class InsightsService {
    @Autowired private IPermissionsService permissionsService;

    private final InsightsDAO dao = new InsightsDAO();

    /**
     * Tells the generic DAO how to put the project key and id back on an insight it reads, and how
     * to build the location of an insight it writes.
     */
    static class InsightsDAO extends ProjectObjectsDAO<Insight> {
        InsightsDAO() {
            super("insights", "Insight", Insight.class);
        }

        @Override
        protected void locate(Insight insight, String projectKey, String id) {
            insight.projectKey = projectKey;
            insight.id = id;
        }

        @Override
        protected AnyLoc getLoc(Insight insight) {
            return new AnyLoc(insight.projectKey, insight.id);
        }
    }

    /** The insights the caller sees: listed ones, the caller's own, and all of them for dashboard writers. */
    public List<Insight> listUnsafeVisible(AuthCtx authCtx, String projectKey) {
        // Computed once, so the privilege check is not repeated for every insight in the stream.
        boolean seesAll = permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
        return dao.listUnsafe(projectKey).stream()
                .filter(i -> seesAll || i.listed || StringUtils.equals(i.owner, authCtx.getIdentifier()))
                .collect(Collectors.toList());
    }

    public Insight getOrNullUnsafe(String projectKey, String id) {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    public Insight getMandatoryUnsafe(String projectKey, String id) {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    public void setIdAndOwnerOnNewInsight(Insight insight, AuthCtx authCtx) {
        // Draws a fresh 7-character alphanumeric id until none exists in the project;
        // insight.projectKey must already be set, since the existence check uses it.
        do {
            insight.id = RandomStringUtils.randomAlphanumeric(7);
        } while (dao.exists(insight.projectKey, insight.id));
        insight.owner = authCtx.getIdentifier();
    }

    /** Saves the insight with the params of its type, and keeps the payload (its content) if one is sent. */
    public void save(Insight insight, boolean failIfExists, String payload) throws IOException {
        InsightsRegistry.InsightMeta meta = InsightsRegistry.getMeta(insight);
        Insight existing = dao.getOrNullUnsafe(insight.projectKey, insight.id);
        if (failIfExists && existing != null) {
            throw new IllegalArgumentException("Insight " + insight.projectKey + "." + insight.id + " already exists");
        }
        // retrieveWrite needs a write transaction on the thread; with no user on it, both version
        // tags carry a null login.
        AuthCtx user = TransactionContext.retrieveWrite().getUser();
        String login = user == null ? null : user.getIdentifier();
        // An existing creation tag is carried over, so a re-save keeps who created the insight; a
        // new insight, or one stored without a tag, gets a tag for the current login.
        insight.creationTag = existing != null && existing.creationTag != null ? existing.creationTag : new VersionTag(login);
        // An existing version tag is advanced with next; otherwise the insight starts with a fresh
        // tag.
        insight.versionTag = existing != null && existing.versionTag != null ? existing.versionTag.next(login) : new VersionTag(login);
        // The result is discarded: the call matters because it replaces the JSON map in params
        // with an object of the type's class, which is what dao.save then writes.
        insight.getParamsAs(meta.paramsClass());
        if (payload != null) meta.savePayload(insight, payload);
        dao.save(insight);
    }

    /** Removes the insight, and its content once the removal is committed. */
    public void delete(String projectKey, String id) {
        dao.getMandatoryUnsafe(projectKey, id);
        dao.delete(projectKey, id);
        // The content directory goes only after commit, so a rolled-back delete leaves it in
        // place; deleteQuietly ignores a directory that does not exist, as for an insight that
        // never had a payload.
        TransactionContext.retrieveWrite().afterCommit(() -> FileUtils.deleteQuietly(ApplicationConfigurator.getFile("insights-data", projectKey, id)));
    }

    /** All the insights of the project, listed or not, with no permission check. */
    public List<Insight> listUnsafe(String projectKey) {
        return dao.listUnsafe(projectKey);
    }

    public int approximateCount(String projectKey) {
        return dao.approximateCount(projectKey);
    }
}
