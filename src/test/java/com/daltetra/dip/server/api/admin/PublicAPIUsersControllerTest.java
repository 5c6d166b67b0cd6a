/*
 * Tests the admin and self-service user and group endpoints, plus provisioning from LDAP. start
 * boots the harness and an in-memory UnboundID directory holding a base entry, a people unit with
 * one person and a group listing that person as a member; stop shuts it down after all tests. Bulk
 * endpoints answer with one status object per input item, in input order, which array parses from
 * the body. waitFuture asserts the request itself returned 200, then polls the job every 100 ms,
 * up to 300 times (about 30 seconds), and returns the last state seen.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.BackendHarness.Response;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.ldap.LdapSettings;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

public class PublicAPIUsersControllerTest {
    /**
     * Shared by all tests; only the LDAP test uses it, reading its port through getListenPort once
     * listening has started.
     */
    static InMemoryDirectoryServer ldap;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // These bind credentials must match the bindDN and bindPassword the LDAP test writes into
        // the settings.
        config.addAdditionalBindCredentials("cn=admin", "adminpw");
        ldap = new InMemoryDirectoryServer(config);
        ldap.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
        ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        ldap.add("dn: uid=usr-carol,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: usr-carol", "cn: Carol", "sn: C",
                "mail: usr-carol@example.com");
        // The person's membership here is what maps them to usr-devs at provisioning, and what the
        // resync later removes.
        ldap.add("dn: cn=ldap-devs,dc=example,dc=com", "objectClass: groupOfNames", "cn: ldap-devs",
                "member: uid=usr-carol,ou=people,dc=example,dc=com");
        ldap.startListening();
    }

    @AfterAll
    static void stop() {
        // true also closes any open client connections.
        ldap.shutDown(true);
    }

    static JsonArray array(Response r) {
        return JsonParser.parseString(r.body()).getAsJsonArray();
    }

    static JsonObject waitFuture(Response r) throws Exception {
        assertEquals(200, r.status(), r.body());
        JsonObject f = r.json();
        // The loop ends on the first reply with a result or after 300 tries.
        for (int i = 0; i < 300 && !f.get("hasResult").getAsBoolean(); i++) {
            Thread.sleep(100);
            f = call("GET", "/publicapi/futures/" + f.get("jobId").getAsString(), adminKey(), null).json();
        }
        return f;
    }

    @Test
    void usersAndGroupsCrud() throws Exception {
        assertEquals(201, call("POST", "/publicapi/admin/groups", adminKey(), "{\"name\":\"usr-testers\"}").status());
        // A second group with the same name is refused.
        assertEquals(400, call("POST", "/publicapi/admin/groups", adminKey(), "{\"name\":\"usr-testers\"}").status());
        assertEquals(201, call("POST", "/publicapi/admin/users", adminKey(), "{\"login\":\"usr-alice\",\"groups\":[\"usr-testers\"]}").status());
        // Bulk creation does not fail as a whole: the new login succeeds and the one that already
        // exists fails on its own.
        JsonArray created = array(call("POST", "/publicapi/admin/users/actions/bulk", adminKey(), "[{\"login\":\"usr-bob\"},{\"login\":\"usr-alice\"}]"));
        assertEquals("SUCCESS", created.get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("FAILURE", created.get(1).getAsJsonObject().get("status").getAsString());

        assertEquals(200, call("PUT", "/publicapi/admin/users/usr-alice", adminKey(), "{\"login\":\"usr-alice\",\"displayName\":\"Alice A\"}").status());
        // A login in the body that differs from the path is refused, so logins cannot be changed
        // by edit.
        assertEquals(400, call("PUT", "/publicapi/admin/users/usr-alice", adminKey(), "{\"login\":\"usr-bob\"}").status());
        JsonObject alice = call("GET", "/publicapi/admin/users/usr-alice", adminKey(), null).json();
        assertEquals("Alice A", alice.get("displayName").getAsString());
        assertEquals("usr-testers", alice.getAsJsonArray("groups").get(0).getAsString());
        // Three items are checked on their own: the first is valid, the second has no login, and
        // the third names a group that does not exist; only the first is applied, as the email
        // read back shows.
        JsonArray edited = array(call("PUT", "/publicapi/admin/users/actions/bulk", adminKey(),
                "[{\"login\":\"usr-bob\",\"email\":\"usr-bob@example.com\"},{\"displayName\":\"x\"},{\"login\":\"usr-bob\",\"groups\":[\"nogroup\"]}]"));
        assertEquals("SUCCESS", edited.get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("FAILURE", edited.get(1).getAsJsonObject().get("status").getAsString());
        assertEquals("FAILURE", edited.get(2).getAsJsonObject().get("status").getAsString());
        assertEquals("usr-bob@example.com", call("GET", "/publicapi/admin/users/usr-bob", adminKey(), null).json().get("email").getAsString());

        assertEquals(200, call("PUT", "/publicapi/admin/groups/usr-testers", adminKey(), "{\"name\":\"usr-testers\",\"mayCreateProjects\":true}").status());
        assertTrue(call("GET", "/publicapi/admin/groups/usr-testers", adminKey(), null).json().get("mayCreateProjects").getAsBoolean());
        // The user-exists endpoint also reports whether the account is enabled.
        assertTrue(call("GET", "/publicapi/admin/user-exists/usr-alice", adminKey(), null).json().get("enabled").getAsBoolean());

        assertEquals(200, call("DELETE", "/publicapi/admin/users/usr-alice", adminKey(), null).status());
        // Bulk deletion takes a plain array of logins; an unknown login fails only its own item.
        JsonArray deleted = array(call("DELETE", "/publicapi/admin/users/actions/bulk", adminKey(), "[\"usr-bob\",\"nobody\"]"));
        assertEquals("SUCCESS", deleted.get(0).getAsJsonObject().get("status").getAsString());
        assertEquals("FAILURE", deleted.get(1).getAsJsonObject().get("status").getAsString());
        // With its member deleted the group can be removed; afterwards both the group and the
        // deleted user answer 404.
        assertEquals(200, call("DELETE", "/publicapi/admin/groups/usr-testers", adminKey(), null).status());
        assertEquals(404, call("GET", "/publicapi/admin/groups/usr-testers", adminKey(), null).status());
        assertEquals(404, call("GET", "/publicapi/admin/users/usr-alice", adminKey(), null).status());
    }

    @Test
    void nonAdminRefused() throws Exception {
        // A user with no admin rights is refused reading, creating, deleting and the authorization
        // matrix alike.
        String key = BackendHarness.createUserWithKey("usr-plainuser");
        assertEquals(403, call("GET", "/publicapi/admin/users", key, null).status());
        assertEquals(403, call("POST", "/publicapi/admin/groups", key, "{\"name\":\"mine\"}").status());
        assertEquals(403, call("DELETE", "/publicapi/admin/users/admin", key, null).status());
        assertEquals(403, call("GET", "/publicapi/admin/authorization-matrix", key, null).status());
    }

    @Test
    void ownUserAndDirectory() throws Exception {
        String key = BackendHarness.createUserWithKey("usr-selfie");
        assertEquals("usr-selfie", call("GET", "/publicapi/current-user", key, null).json().get("login").getAsString());
        // Through current-user, a user may edit only their own account; naming another login is
        // refused.
        assertEquals(403, call("PUT", "/publicapi/current-user", key, "{\"login\":\"admin\",\"displayName\":\"x\"}").status());
        // Accepted with 200, but the groups in the body are ignored: the user reads back no
        // groups, so a user cannot add themselves to administrators.
        assertEquals(200, call("PUT", "/publicapi/current-user", key, "{\"login\":\"usr-selfie\",\"displayName\":\"Me\",\"groups\":[\"administrators\"]}").status());
        JsonObject me = call("GET", "/publicapi/users/usr-selfie", key, null).json();
        assertEquals("Me", me.get("displayName").getAsString());
        assertEquals(0, me.getAsJsonArray("groups").size());
        // The admin key is refused on current-user.
        assertEquals(403, call("GET", "/publicapi/current-user", adminKey(), null).status());

        assertTrue(call("GET", "/publicapi/users", key, null).body().contains("\"usr-selfie\""));
        assertTrue(call("GET", "/publicapi/groups", key, null).body().contains("\"administrators\""));
        assertEquals(404, call("GET", "/publicapi/users/nosuchuser", key, null).status());
    }

    @Test
    void activityMatrixAndTrials() throws Exception {
        String key = BackendHarness.createUserWithKey("usr-active");
        // One authenticated call is enough to record a successful login, checked just below.
        call("GET", "/publicapi/current-user", key, null);
        assertTrue(call("GET", "/publicapi/admin/users/usr-active/activity", adminKey(), null).json().get("lastSuccessfulLogin").getAsLong() > 0);
        assertTrue(call("GET", "/publicapi/admin/users-activity", adminKey(), null).body().contains("\"usr-active\""));
        JsonObject matrix = call("GET", "/publicapi/admin/authorization-matrix", adminKey(), null).json();
        // globalPermissions is keyed by login, then by permission name.
        assertTrue(matrix.getAsJsonObject("globalPermissions").getAsJsonObject("admin").get("admin").getAsBoolean());
        assertEquals("[]", call("GET", "/publicapi/admin/list-trial-expired-users", adminKey(), null).body());
    }

    @Test
    void provisionAndResyncFromLdap() throws Exception {
        // Maps the LDAP group ldap-devs to this group, so directory members of it get usr-devs.
        assertEquals(201, call("POST", "/publicapi/admin/groups", adminKey(), "{\"name\":\"usr-devs\",\"ldapGroupNames\":[\"ldap-devs\"]}").status());
        // The LDAP settings are written through the DAO with an empty auth context, not through
        // the IAM endpoint.
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(DSSAuthCtx.newNone())) {
            GeneralSettingsDAO dao = SpringUtils.getBean(GeneralSettingsDAO.class);
            GeneralSettingsDAO.GeneralSettings gs = dao.read();
            gs.ldapSettings = new LdapSettings();
            gs.ldapSettings.enabled = true;
            // Builds the URL from the port the in-memory server actually listens on.
            gs.ldapSettings.url = "ldap://localhost:" + ldap.getListenPort() + "/dc=example,dc=com";
            gs.ldapSettings.bindDN = "cn=admin";
            gs.ldapSettings.bindPassword = "adminpw";
            dao.save(gs);
            t.commit("LDAP settings");
        }
        // The lookup runs as a job; before provisioning the person is reported NOT_PROVISIONED,
        // already with usr-devs resolved through the group mapping.
        JsonObject found = waitFuture(call("GET", "/publicapi/admin/external-users?userSourceType=LDAP&login=usr-carol", adminKey(), null));
        JsonObject carol = found.getAsJsonArray("result").get(0).getAsJsonObject();
        assertEquals("NOT_PROVISIONED", carol.get("status").getAsString());
        assertEquals("usr-devs", carol.getAsJsonArray("groups").get(0).getAsString());
        assertEquals("[\"ldap-devs\"]", waitFuture(call("GET", "/publicapi/admin/external-groups?userSourceType=LDAP", adminKey(), null)).get("result").toString());
        // An unknown userSourceType is refused with 400.
        assertEquals(400, call("GET", "/publicapi/admin/external-groups?userSourceType=NOPE", adminKey(), null).status());

        // One login exists in the directory and one does not; two messages are expected, one per
        // requested user.
        JsonObject prov = waitFuture(call("POST", "/publicapi/admin/users/actions/provision", adminKey(),
                "{\"userSourceType\":\"LDAP\",\"users\":[{\"login\":\"usr-carol\"},{\"login\":\"ghost\"}]}"));
        assertEquals(2, prov.getAsJsonObject("result").getAsJsonArray("messages").size());
        JsonObject user = call("GET", "/publicapi/admin/users/usr-carol", adminKey(), null).json();
        assertEquals("Carol", user.get("displayName").getAsString());
        // Provisioning takes the display name from the cn attribute and marks the account as
        // coming from LDAP.
        assertEquals("LDAP", user.get("sourceType").getAsString());
        assertEquals("usr-devs", user.getAsJsonArray("groups").get(0).getAsString());

        // Changes the person's cn and mail, then replaces the group's members with another entry
        // so the person is no longer a member.
        ldap.modify("uid=usr-carol,ou=people,dc=example,dc=com", new Modification(ModificationType.REPLACE, "cn", "Carol B"),
                new Modification(ModificationType.REPLACE, "mail", "cb@example.com"));
        ldap.modify("cn=ldap-devs,dc=example,dc=com", new Modification(ModificationType.REPLACE, "member", "uid=other,dc=example,dc=com"));
        JsonObject sync = waitFuture(call("POST", "/publicapi/admin/users/usr-carol/actions/resync", adminKey(), null));
        // maxSeverity SUCCESS means no message in the resync was a warning or an error.
        assertEquals("SUCCESS", sync.getAsJsonObject("result").get("maxSeverity").getAsString());
        user = call("GET", "/publicapi/admin/users/usr-carol", adminKey(), null).json();
        assertEquals("Carol B", user.get("displayName").getAsString());
        assertEquals("cb@example.com", user.get("email").getAsString());
        // The group is dropped because the directory membership behind it is gone, while display
        // name and email follow the new attribute values.
        assertEquals(0, user.getAsJsonArray("groups").size());
    }
}
