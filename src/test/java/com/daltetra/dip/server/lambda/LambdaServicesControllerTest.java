/*
 * Drives the lambda services HTTP routes end to end through BackendHarness against one project,
 * PK, which setup creates once with a second user who holds only READ_CONF on it. Almost every
 * call goes through post, which adds the route prefix, the project key and the admin key; JSON
 * payloads are URL-encoded into the query string, and no request body is sent. The tests cover API
 * key generation and storage, adding endpoints, id rules, OpenAPI generation, package preparation
 * and publishing, and deletion. Each test uses its own service ids, so all of them can share the
 * one project.
 */
package com.daltetra.dip.server.lambda;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledIf;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.security.Privileges.ProjectLevelPrivilegeType;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Runs once the controller is in the build (it needs the dev server service of the devserver branch). */
@EnabledIf("controllerBuilt")
class LambdaServicesControllerTest {
    /**
     * Project key shared by every test; all services are created inside this project.
     */
    static final String PK = "LSVC";
    static final String L = "/api/lambda-services/";
    /**
     * Endpoint JSON template for a Python function endpoint; %s takes the endpoint id, so
     * String.format(FN, "e") gives an endpoint whose id is e.
     */
    static final String FN = "{\"id\":\"%s\",\"type\":\"PY_FUNCTION\",\"userFunctionName\":\"f\",\"code\":\"def f(x):\\n    return x\\n\"}";
    /**
     * API key of the user with only READ_CONF on PK, used to show which routes need more than read
     * access.
     */
    static String readerKey;

    static boolean controllerBuilt() {
        try {
            // Loads the controller by name, so the test compiles without it; a missing class makes
            // @EnabledIf skip every test instead of failing them.
            Class.forName("com.daltetra.dip.server.lambda.LambdaServicesController");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("lsvc-reader");
        SerializedProject p = new SerializedProject();
        p.projectKey = PK;
        p.name = PK;
        // Read-configuration rights only, so the write, delete and download routes answer 403 to
        // this user.
        p.permissions.add(BackendHarness.item("lsvc-reader", ProjectLevelPrivilegeType.READ_CONF));
        BackendHarness.createProject(p);
    }

    static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * Fails with the response body as the message when the status isn't 200, and returns the
     * response so the call can chain into json() or body().
     */
    static BackendHarness.Response ok(BackendHarness.Response r) {
        assertEquals(200, r.status(), r.body());
        return r;
    }

    static BackendHarness.Response post(String route, String params) throws Exception {
        // Uses the admin key and sends no request body: every parameter follows the project key in
        // the query string.
        return call("POST", L + route + "?projectKey=" + PK + "&" + params, adminKey(), null);
    }

    static JsonObject addEndpoint(String service, String endpointId, boolean create) throws Exception {
        // With create true the service is made on the fly; with false it must already exist.
        return ok(post("add-endpoint", "serviceId=" + service + "&createService=" + create + "&endpoint=" + enc(String.format(FN, endpointId)))).json();
    }

    @Test
    void savingGeneratesBlankKeysWhichAreStoredEncrypted() throws Exception {
        JsonObject svc = ok(post("create", "id=keyed")).json();
        // New services start PUBLIC, so the auth method is switched to API_KEYS before the keys
        // are added.
        assertEquals("PUBLIC", svc.get("authMethod").getAsString());
        svc.addProperty("authMethod", "API_KEYS");
        // The first key is a single space, which counts as blank, and the second carries its own
        // value; save must fill in only the blank one.
        svc.getAsJsonObject("authRealm").add("queryKeys", JsonParser.parseString("[{\"id\":\"k1\",\"key\":\" \"},{\"id\":\"k2\",\"key\":\"mine\"}]"));
        JsonArray keys = ok(post("save", "service=" + enc(svc.toString()))).json().getAsJsonObject("authRealm").getAsJsonArray("queryKeys");
        String generated = keys.get(0).getAsJsonObject().get("key").getAsString();
        // The blank key comes back as a 32-character value, while the caller's own key is returned
        // unchanged.
        assertEquals(32, generated.length());
        assertEquals("mine", keys.get(1).getAsJsonObject().get("key").getAsString());

        // Reads the saved service straight from the config folder: the plain generated key must
        // not appear there, yet get-summary must give it back, so it is stored in another form and
        // restored on read.
        String stored = Files.readString(ApplicationConfigurator.getFile("config", "projects", PK, "lambda_services", "keyed.json").toPath());
        assertFalse(stored.contains(generated));
        JsonObject summary = ok(post("get-summary", "id=keyed")).json();
        assertEquals(generated, summary.getAsJsonObject("object").getAsJsonObject("authRealm").getAsJsonArray("queryKeys")
                .get(0).getAsJsonObject().get("key").getAsString());
        // The same save sent with the read-only user's key is refused.
        assertEquals(403, call("POST", L + "save?projectKey=" + PK + "&service=" + enc(svc.toString()), readerKey, null).status());
    }

    @Test
    void endpointsAreAddedToNewOrExistingServicesWithTheirOpenAPIDoc() throws Exception {
        // createService=true creates service eps together with its first endpoint, whose OpenAPI
        // doc comes enabled.
        JsonObject svc = addEndpoint("eps", "first", true);
        assertTrue(svc.getAsJsonArray("endpoints").get(0).getAsJsonObject().getAsJsonObject("openAPI").get("enabled").getAsBoolean());
        svc = addEndpoint("eps", "second", false);
        assertEquals(2, svc.getAsJsonArray("endpoints").size());
        // Two Python function endpoints still give a single PYTHON_FUNCTION badge, so the badges
        // hold one entry per endpoint type.
        assertEquals("[\"PYTHON_FUNCTION\"]", svc.getAsJsonObject("typeBadges").get("badges").toString());

        // list-heads and list are readable with READ_CONF alone; the heads list endpoint ids in
        // the order they were added.
        JsonObject heads = ok(call("GET", L + "list-heads?projectKey=" + PK, readerKey, null)).json();
        assertTrue(heads.getAsJsonArray("items").toString().contains("\"endpointIds\":[\"first\",\"second\"]"));
        assertTrue(ok(call("GET", L + "list?projectKey=" + PK, readerKey, null)).body().contains("\"id\":\"eps\""));
    }

    @Test
    void endpointIdsAreUniqueAndServiceIdsPlain() throws Exception {
        addEndpoint("ids", "e", true);
        // Adding id e to the same service a second time gives 400, with a message that names both
        // the endpoint and the service.
        BackendHarness.Response again = post("add-endpoint", "serviceId=ids&createService=false&endpoint=" + enc(String.format(FN, "e")));
        assertEquals(400, again.status());
        assertTrue(again.body().contains("Endpoint ID e already exists in service ids"));

        JsonObject svc = ok(post("get-summary", "id=ids")).json().getAsJsonObject("object");
        // Save doesn't go through add-endpoint, so a duplicate is put straight into the summary's
        // endpoint list to show that save checks ids too.
        svc.getAsJsonArray("endpoints").add(JsonParser.parseString(String.format(FN, "e")));
        BackendHarness.Response dup = post("save", "service=" + enc(svc.toString()));
        assertEquals(400, dup.status());
        assertTrue(dup.body().contains("Duplicate endpoint id 'e' in service ids of project " + PK), dup.body());

        // Ids with a space and ids already in use are both rejected at creation.
        assertEquals(400, post("create", "id=" + enc("no spaces")).status());
        assertEquals(400, post("create", "id=ids").status());
    }

    @Test
    void generatedOpenAPIDocDescribesTheEndpointRoute() throws Exception {
        // A DATASETS_LOOKUP endpoint keyed on a query parameter named town, matched against column
        // city of dataset cities.
        String ep = "{\"id\":\"city\",\"type\":\"DATASETS_LOOKUP\",\"lookups\":[{\"datasetRef\":\"cities\",\"on\":[{\"queryName\":\"town\",\"column\":\"city\"}]}]}";
        JsonObject doc = ok(post("generate-endpoint-open-api", "isManual=false&endpoint=" + enc(ep))).json();
        assertTrue(doc.get("enabled").getAsBoolean());
        // The doc field is itself a JSON string, so it is parsed a second time to reach its paths.
        JsonObject item = JsonParser.parseString(doc.get("doc").getAsString()).getAsJsonObject();
        // The route path holds a {serviceId} placeholder, the endpoint id city and /lookup; its
        // POST body schema must list town as a string.
        JsonObject schema = item.getAsJsonObject("/public/api/v1/{serviceId}/city/lookup").getAsJsonObject("post").getAsJsonObject("requestBody")
                .getAsJsonObject("content").getAsJsonObject("application/json").getAsJsonObject("schema");
        assertTrue(schema.toString().contains("\"town\":{\"type\":\"string\"}"), schema.toString());
    }

    @Test
    void aPackageIsPreparedDownloadedAndPublished() throws Exception {
        addEndpoint("packed", "fn", true);
        // Preparing runs asynchronously: the reply is a future that carries jobId and hasResult.
        JsonObject fr = ok(post("packages/start-prepare", "serviceId=packed&packageId=p1")).json();
        // Polls the public futures route every 100 ms until hasResult turns true.
        while (!fr.get("hasResult").getAsBoolean()) {
            Thread.sleep(100);
            fr = ok(call("GET", "/publicapi/futures/" + fr.get("jobId").getAsString(), adminKey(), null)).json();
        }
        // The finished result must hold no message flagged fatal.
        assertFalse(fr.getAsJsonObject("result").toString().contains("\"isFatal\":true"), fr.toString());
        assertEquals("p1", ok(post("package/get-summary", "serviceId=packed&packageId=p1")).json().get("id").getAsString());

        List<String> entries = new ArrayList<>();
        byte[] zip = BackendHarness.download(L + "package/download?projectKey=" + PK + "&serviceId=packed&packageId=p1", adminKey());
        try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = zis.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // Besides the config, tag and swagger files, the archive holds the code and test queries
        // of endpoint fn, in entries named after its id.
        assertTrue(entries.containsAll(List.of("config.json", "tag.json", "swagger.json", "endpoint-fn/code.py", "testqueries-fn.json")), entries.toString());
        // Downloading needs more than READ_CONF.
        assertEquals(403, call("GET", L + "package/download?projectKey=" + PK + "&serviceId=packed&packageId=p1", readerKey, null).status());

        ok(post("package/publish-to-api-deployer", "serviceId=packed&packageId=p1&publishedServiceId="));
        // Publishing places the package archive as p1.zip under
        // api-deployer/published-services/packed.
        assertTrue(ApplicationConfigurator.getFile("api-deployer", "published-services", "packed", "p1.zip").isFile());

        ok(post("package/delete", "serviceId=packed&packageId=p1"));
        // After its only package is deleted, the service lists an empty JSON array.
        assertEquals("[]", ok(post("packages", "serviceId=packed")).body());
        // Preparing a package for an unknown service gives 404 straight away, not a failed future.
        assertEquals(404, post("packages/start-prepare", "serviceId=nosuch&packageId=p1").status());
    }

    @Test
    void servicesAreDeletedOneByOneOrSeveralAtOnce() throws Exception {
        ok(post("create", "id=gone1"));
        ok(post("create", "id=gone2"));
        ok(post("delete", "id=gone1"));
        assertEquals(404, post("get-summary", "id=gone1").status());

        // The batch mixes a service of PK with a service named foreign in another project, OTHER.
        String requests = "[{\"projectKey\":\"" + PK + "\",\"type\":\"LAMBDA_SERVICE\",\"id\":\"gone2\"},"
                + "{\"projectKey\":\"OTHER\",\"type\":\"LAMBDA_SERVICE\",\"id\":\"foreign\"}]";
        // delete-multi takes contextProjectKey instead of projectKey, and the requests travel as
        // URL-encoded JSON.
        BackendHarness.Response r = call("POST", L + "delete-multi?contextProjectKey=" + PK + "&requests=" + enc(requests), adminKey(), null);
        // Even with the foreign request in the batch, the reply must carry no warnings.
        assertFalse(ok(r).body().contains("warnings"), r.body());
        assertEquals(404, post("get-summary", "id=gone2").status());
        // The read-only user may not delete.
        assertEquals(403, call("POST", L + "delete?projectKey=" + PK + "&id=keyed", readerKey, null).status());
    }
}
