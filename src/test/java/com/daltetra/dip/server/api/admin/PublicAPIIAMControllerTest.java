/*
 * Exercises the IAM admin endpoints, which replace the LDAP, SSO and Azure AD sections of the
 * general settings one at a time through PUT and return them through GET. Secrets sent in clear
 * are expected back as strings prefixed "e:AES:", and the clear LDAP password must not appear in
 * config/general-settings.json under DIP_HOME. ok asserts status 200 with the body as the failure
 * message and returns the response.
 */
package com.daltetra.dip.server.api.admin;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.google.gson.JsonObject;

class PublicAPIIAMControllerTest {
    /**
     * Prefix of the IAM endpoints; each section name is appended to it.
     */
    static final String I = "/publicapi/admin/iam/";
    static String userKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        userKey = BackendHarness.createUserWithKey("iam-user");
    }

    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    @Test
    void replacesLdapSettingsAndKeepsTheBindPasswordEncrypted() throws Exception {
        ok(call("PUT", I + "ldap-settings", adminKey(), "{\"enabled\":true,\"url\":\"ldap://localhost:10389/dc=example,dc=com\","
                + "\"bindDN\":\"cn=admin,dc=example,dc=com\",\"bindPassword\":\"s3cret\",\"enableGroups\":true}"));
        JsonObject ldap = ok(call("GET", I + "ldap-settings", adminKey(), null)).json();
        assertEquals("ldap://localhost:10389/dc=example,dc=com", ldap.get("url").getAsString());
        assertTrue(ldap.get("enableGroups").getAsBoolean());
        // loginAttribute was not sent, so a PUT is expected to replace the whole section and fill
        // omitted fields with their defaults.
        assertEquals("uid", ldap.get("loginAttribute").getAsString(), "fields left out take their defaults");
        String stored = ldap.get("bindPassword").getAsString();
        assertTrue(stored.startsWith("e:AES:"), stored);
        // Decrypting the stored value must give back the clear password that was sent.
        assertEquals("s3cret", SpringUtils.getBean(PasswordEncryptionService.class).decryptIfEncrypted(stored));
        assertFalse(Files.readString(new File(System.getenv("DIP_HOME"), "config/general-settings.json").toPath()).contains("s3cret"));

        // Sends back exactly what GET returned, including the already encrypted password, which
        // must not be encrypted a second time: the stored string is compared unchanged.
        ok(call("PUT", I + "ldap-settings", adminKey(), ldap.toString()));
        assertEquals(stored, ok(call("GET", I + "ldap-settings", adminKey(), null)).json().get("bindPassword").getAsString(),
                "a value read back and saved again stays as it was");
    }

    @Test
    void replacesSsoAndAzureAdSettingsSectionBySection() throws Exception {
        ok(call("PUT", I + "sso-settings", adminKey(), "{\"enabled\":true,\"protocol\":\"OPENID\",\"openIDParams\":{\"clientId\":\"dip\",\"clientSecret\":\"x\"}}"));
        ok(call("PUT", I + "azure-ad-settings", adminKey(), "{\"enabled\":true,\"tenantId\":\"t1\",\"clientId\":\"c1\",\"clientSecret\":\"y\"}"));
        JsonObject sso = ok(call("GET", I + "sso-settings", adminKey(), null)).json();
        assertEquals("OPENID", sso.get("protocol").getAsString());
        // The secret nested inside openIDParams is encrypted too, not just top-level fields.
        assertTrue(sso.getAsJsonObject("openIDParams").get("clientSecret").getAsString().startsWith("e:AES:"));
        JsonObject azure = ok(call("GET", I + "azure-ad-settings", adminKey(), null)).json();
        assertEquals("t1", azure.get("tenantId").getAsString());
        assertTrue(azure.get("clientSecret").getAsString().startsWith("e:AES:"));
    }

    @Test
    void isForAdminsOnly() throws Exception {
        // Both reading and writing each section must answer 403 to the non-admin key.
        for (String section : new String[] {"sso-settings", "ldap-settings", "azure-ad-settings"}) {
            assertEquals(403, call("GET", I + section, userKey, null).status());
            assertEquals(403, call("PUT", I + section, userKey, "{\"enabled\":false}").status());
        }
    }
}
