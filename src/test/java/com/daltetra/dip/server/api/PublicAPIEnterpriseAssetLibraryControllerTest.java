package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.call;
import static com.daltetra.dip.server.api.PublicAPIAppsControllerTest.ok;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

class PublicAPIEnterpriseAssetLibraryControllerTest {
    static final String E = "/publicapi/enterprise-asset-library/";
    static String readerKey;

    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
        readerKey = BackendHarness.createUserWithKey("eal-reader");
        try (RWTransaction t = SpringUtils.getBean(TransactionService.class).beginWriteAsLoggedInUser(null)) {
            for (String c : new String[] {"c1", "c2", "c3"}) {
                String readers = c.equals("c3") ? "[]" : "[{\"user\":\"eal-reader\"}]";
                t.writeObject("enterprise-asset-library/" + c + "/collection.json",
                        JsonParser.parseString("{\"displayName\":\"Coll " + c + "\",\"permissions\":" + readers + "}"));
                t.writeObject("enterprise-asset-library/" + c + "/prompts.json",
                        JsonParser.parseString("{\"" + c + "-p1\":{\"prompt\":\"Sum up {{text}}\"},\"" + c + "-p2\":{}}"));
            }
            t.commit("Test asset library");
        }
    }

    @Test
    void listsTheCollectionsTheCallerReadsAndThePromptsOfThoseAsked() throws Exception {
        assertEquals("[{\"id\":\"c1\",\"name\":\"Coll c1\"},{\"id\":\"c2\",\"name\":\"Coll c2\"}]",
                ok(call("GET", E + "collections", readerKey, null)).body());
        JsonArray prompts = JsonParser.parseString(ok(call("GET", E + "prompts?restrictCollections=c1,c3", readerKey, null)).body()).getAsJsonArray();
        assertEquals(2, prompts.size());
        assertEquals("c1", prompts.get(0).getAsJsonObject().get("collectionId").getAsString());
        assertEquals(4, JsonParser.parseString(ok(call("GET", E + "prompts", readerKey, null)).body()).getAsJsonArray().size());
    }
}
