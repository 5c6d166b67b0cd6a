/*
 * Starts the backend, creates a user with ADMIN on project PAGESPRJ and waits for the
 * settings-pages catalog to be initialized. search then queries that catalog directly as a given
 * user: it resolves the user's auth context in a read transaction, runs the query with the
 * optional project key and facets, and returns the names of the pages hit. The tests check matches
 * by page name and path, the ADMIN scope facet, and which pages a non-admin user may see with and
 * without the project.
 */
package com.daltetra.dip.server.services.catalog.pages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.catalog.LuceneResponseWrapper;
import com.daltetra.dip.server.services.catalog.PageSettingsCatalogService;
import com.daltetra.dip.transactions.ifaces.Transaction;

/** The settings-pages search has no route of its own: it is called in the server's process. */
class PagesSettingsCatalogServiceTest {
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        BackendHarness.createUserWithKey("pages-user");
        SerializedProject p = new SerializedProject();
        p.projectKey = "PAGESPRJ";
        p.name = "Pages project";
        p.permissions.add(BackendHarness.item("pages-user", Privileges.ProjectLevelPrivilegeType.ADMIN));
        BackendHarness.createProject(p);
        PagesSettingsCatalogService service = SpringUtils.getBean(PagesSettingsCatalogService.class);
        // Waits up to 300 × 100 ms, about 30 seconds, and doesn't fail if the catalog never
        // reports ready.
        for (int i = 0; i < 300 && !service.isInitialized(); i++) {
            Thread.sleep(100);
        }
    }

    static DSSAuthCtx user(String login) {
        // The user is looked up inside a read transaction, which closes once the auth context is
        // built.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            return DSSAuthCtx.forUserLogin(SpringUtils.getBean(UsersDAO.class).getOrNull(login));
        }
    }

    static Set<String> search(String query, String login, String projectKey, Map<String, List<String>> facets) throws Exception {
        LuceneResponseWrapper r = SpringUtils.getBean(PagesSettingsCatalogService.class).search(query, facets, user(login), true,
                new PageSettingsCatalogService.Options(50, projectKey, true));
        // A sorted set: duplicate names collapse, and the order of hits doesn't affect the
        // assertions.
        Set<String> names = new TreeSet<>();
        r.hits.forEach(h -> names.add((String) h._source.get("name")));
        return names;
    }

    @Test
    void searchPagesByNameAndPath() throws Exception {
        assertTrue(search("users", "admin", null, Map.of()).contains("Users"));
        // A word found in neither page's name still finds both pages.
        assertTrue(search("security", "admin", null, Map.of()).containsAll(Set.of("Users", "Groups")));
        // With scope ADMIN, even when a project is given, only admin pages come back, not the
        // project's settings page.
        Set<String> adminScope = search("settings", "admin", "PAGESPRJ", Map.of("scope", List.of("ADMIN")));
        assertTrue(adminScope.contains("General settings") && !adminScope.contains("Project settings"), adminScope.toString());
    }

    @Test
    void pagesFollowThePermissionMap() throws Exception {
        // Admin pages are not found by a user who is no admin; pages with no permission are
        assertEquals(Set.of(), search("users", "pages-user", null, Map.of()));
        assertTrue(search("profile", "pages-user", null, Map.of()).contains("Profile"));
        // Project pages need the project's privileges, read for the project searched from
        assertEquals(Set.of(), search("\"project settings\"", "pages-user", null, Map.of()));
        assertEquals(Set.of("Project settings"), search("\"project settings\"", "pages-user", "PAGESPRJ", Map.of()));
    }
}
