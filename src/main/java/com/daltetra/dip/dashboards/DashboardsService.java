/*
 * Reads and writes project dashboards through a private file store, applies visibility rules and
 * keeps saved dashboards slim. Listing and the expanded get filter by isVisible. The expanded get
 * attaches each insight tile's insight, and save strips those insights again and records only each
 * tile's insight type, so a dashboard fetched expanded can be saved back. The methods ending in
 * Unsafe make no permission check here.
 */
package com.daltetra.dip.dashboards;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.ProjectObjectsDAO;
import com.daltetra.dip.dashboards.insights.InsightsRegistry;
import com.daltetra.dip.dashboards.insights.InsightsService;
import com.daltetra.dip.dashboards.model.Dashboard;
import com.daltetra.dip.dashboards.model.DashboardPage;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.AnyLoc;

/**
 * The dashboards of projects, in the thread's transaction.
 */
@Service
public class DashboardsService {
    @Autowired private IPermissionsService permissionsService;
    @Autowired private ProjectsService projectsService;
    @Autowired private InsightsService insightsService;

    /**
     * Built here rather than injected; its class is package-private.
     */
    private final DashboardsDAO dao = new DashboardsDAO();

    static class DashboardsDAO extends ProjectObjectsDAO<Dashboard> {
        DashboardsDAO() {
            super("dashboards", "Dashboard", Dashboard.class);
        }

        @Override
        protected void locate(Dashboard dashboard, String projectKey, String id) {
            dashboard.projectKey = projectKey;
            dashboard.id = id;
        }

        @Override
        protected AnyLoc getLoc(Dashboard dashboard) {
            return new AnyLoc(dashboard.projectKey, dashboard.id);
        }
    }

    /** Listed dashboards, the caller's own, and all of them for dashboard writers. */
    private boolean isVisible(AuthCtx authCtx, Dashboard dashboard) {
        // Any one of three conditions lets the caller see the dashboard: the listed flag, an owner
        // equal to the caller's identifier (StringUtils.equals lets a null owner match only a null
        // identifier), or the WRITE_DASHBOARDS privilege on the project.
        return dashboard.listed || StringUtils.equals(dashboard.owner, authCtx.getIdentifier())
                || permissionsService.hasProjectPrivilege(authCtx, dashboard.projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_DASHBOARDS);
    }

    public List<Dashboard> listDashboards(AuthCtx authCtx, String projectKey) {
        // Loads every dashboard first, then checks visibility, and with it the privilege, one
        // dashboard at a time.
        return dao.listUnsafe(projectKey).stream().filter(d -> isVisible(authCtx, d)).collect(Collectors.toList());
    }

    public Dashboard getMandatoryUnsafe(String projectKey, String id) {
        return dao.getMandatoryUnsafe(projectKey, id);
    }

    /** The dashboard, if the caller sees it, with the insights of its tiles filled in. */
    public Dashboard getDashboardWithExpandedContent(String projectKey, String id, AuthCtx authCtx) throws DKUSecurityException {
        // Visibility is the only check here; callers check project read rights themselves, as the
        // export service does.
        Dashboard dashboard = dao.getMandatoryUnsafe(projectKey, id);
        if (!isVisible(authCtx, dashboard)) {
            throw new DKUSecurityException("Dashboard " + projectKey + "." + id + " is not listed and not yours");
        }
        for (DashboardPage page : dashboard.pages) {
            for (Tile tile : page.getFlattenedTileList()) {
                // A missing insight leaves tile.insight null; text and group tiles are left
                // untouched.
                if (tile.tileType == Tile.TileType.INSIGHT) tile.insight = insightsService.getOrNullUnsafe(projectKey, tile.insightId);
            }
        }
        return dashboard;
    }

    /** Whether some insight of the dashboard shows an object that dashboard readers are not authorized to read. */
    public boolean hasMissingReaderAuthorizations(Dashboard dashboard) {
        // Returns false without looking at tiles when the project has no authorizations or
        // authorizes everything. Otherwise a single tile whose insight shows an object with no
        // READ authorization of the same type and id makes it true. Tiles with no insight id, with
        // a deleted insight or showing nothing are ignored. For example, an insight showing object
        // X gives true when X is authorized but READ is not among its modes.
        SerializedProject.DashboardAuthorizations auths = projectsService.getMandatoryUnsafe(dashboard.projectKey).dashboardAuthorizations;
        return auths != null && !auths.allAuthorized && dashboard.pages.stream().flatMap(p -> p.getFlattenedTileList().stream())
                .map(tile -> tile.insightId == null ? null : insightsService.getOrNullUnsafe(dashboard.projectKey, tile.insightId))
                .map(insight -> insight == null ? null : InsightsRegistry.getMeta(insight).getShownObject(insight))
                .anyMatch(shown -> shown != null && auths.authorizations.stream().noneMatch(a -> a.objectRef != null
                        && a.objectRef.objectType == shown.objectType && StringUtils.equals(a.objectRef.objectId, shown.objectId)
                        && a.modes.contains(SerializedProject.ReaderAuthorization.Mode.READ)));
    }

    public String generateUniqueId(String projectKey) {
        String id;
        do {
            // Seven alphanumeric characters give 62^7, about 3.5 trillion, possible ids, so the
            // loop seldom runs twice; exists is checked only against saved dashboards.
            id = RandomStringUtils.randomAlphanumeric(7);
        } while (dao.exists(projectKey, id));
        return id;
    }

    /** Saves the dashboard without its expanded insights; with failIfExists, a dashboard of that id is an error. */
    public Dashboard save(Dashboard dashboard, boolean failIfExists) {
        // Checked first, so a nameless dashboard writes nothing.
        if (StringUtils.isBlank(dashboard.name)) throw new IllegalArgumentException("A dashboard needs a name");
        Dashboard existing = dao.getOrNullUnsafe(dashboard.projectKey, dashboard.id);
        if (failIfExists && existing != null) {
            throw new IllegalArgumentException("Dashboard " + dashboard.projectKey + "." + dashboard.id + " already exists");
        }
        AuthCtx user = TransactionContext.retrieveWrite().getUser();
        String login = user == null ? null : user.getIdentifier();
        // The creation tag survives every save. The version tag advances from the stored one with
        // the current login, or starts fresh for a new dashboard. With no user, the login is null
        // in both tags.
        dashboard.creationTag = existing != null && existing.creationTag != null ? existing.creationTag : new VersionTag(login);
        dashboard.versionTag = existing != null && existing.versionTag != null ? existing.versionTag.next(login) : new VersionTag(login);
        for (DashboardPage page : dashboard.pages) {
            // Page ids are random and are not checked against the dashboard's other pages.
            if (page.id == null) page.id = RandomStringUtils.randomAlphanumeric(7);
            for (Tile tile : page.getFlattenedTileList()) {
                // Expanded insights are never stored: tile.insight is cleared and only the
                // insight's current type is kept, which is null for text and group tiles or for a
                // missing insight.
                tile.insight = null;
                Insight insight = tile.tileType == Tile.TileType.INSIGHT && tile.insightId != null ? insightsService.getOrNullUnsafe(dashboard.projectKey, tile.insightId) : null;
                tile.insightType = insight == null ? null : insight.type;
            }
        }
        dao.save(dashboard);
        return dashboard;
    }

    public void delete(String projectKey, String id) {
        // Looked up first, so a missing dashboard is reported by getMandatoryUnsafe before
        // dao.delete is reached.
        dao.getMandatoryUnsafe(projectKey, id);
        dao.delete(projectKey, id);
    }

    /** The dashboard, or null, with no permission check. */
    public Dashboard getOrNullUnsafe(String projectKey, String id) {
        return dao.getOrNullUnsafe(projectKey, id);
    }

    /** All the dashboards of the project, listed or not, with no permission check. */
    public List<Dashboard> listUnsafe(String projectKey) {
        return dao.listUnsafe(projectKey);
    }

    public int approximateCount(String projectKey) {
        return dao.approximateCount(projectKey);
    }
}
