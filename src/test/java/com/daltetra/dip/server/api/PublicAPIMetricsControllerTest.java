/*
 * Checks the admin-only metrics endpoints in both JSON and Prometheus text form, plus the
 * instance-info endpoint, whose fields depend on who calls it. Other requests keep changing the
 * shared backend's counters, so counts are checked only against each other and never against fixed
 * numbers.
 */
package com.daltetra.dip.server.api;

import static com.daltetra.dip.BackendHarness.adminKey;
import static com.daltetra.dip.BackendHarness.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.daltetra.dip.BackendHarness;
import com.google.gson.JsonObject;

class PublicAPIMetricsControllerTest {
    @BeforeAll
    static void start() throws Exception {
        BackendHarness.start();
    }

    @Test
    void metricsAsJsonCountTheRequestsServed() throws Exception {
        BackendHarness.Response r = call("GET", "/publicapi/internal-metrics", adminKey(), null);
        assertEquals(200, r.status(), r.body());
        // The request counter, read after at least this one request. It serves below as a baseline
        // to show that the next request is counted.
        long served = r.json().getAsJsonObject("timers").getAsJsonObject("dku.http.requests").get("count").getAsLong();
        assertTrue(served >= 1);
        assertTrue(r.json().getAsJsonObject("gauges").getAsJsonObject("dku.jvm.heap.used").get("value").getAsLong() > 0);

        JsonObject timers = call("GET", "/publicapi/internal-metrics?type=timers&prefix=dku.http", adminKey(), null).json();
        // The count must be strictly greater, because this second request was itself counted.
        // type=timers drops every gauge, and prefix keeps only the dku.http names.
        assertTrue(timers.getAsJsonObject("timers").getAsJsonObject("dku.http.requests").get("count").getAsLong() > served);
        assertEquals(0, timers.getAsJsonObject("gauges").size());
        // A name filter of dku.jvm returns no gauges, as this assertion pins.
        assertEquals(0, call("GET", "/publicapi/internal-metrics?name=dku.jvm", adminKey(), null).json().getAsJsonObject("gauges").size());
    }

    @Test
    void metricsAsPrometheusText() throws Exception {
        BackendHarness.Response r = call("GET", "/publicapi/metrics-prometheus", adminKey(), null);
        assertEquals(200, r.status(), r.body());
        // In Prometheus text the dots become underscores, so the dku.http.requests timer appears
        // as a summary named dku_http_requests with a _count line.
        assertTrue(r.body().contains("# TYPE dku_http_requests summary"), r.body());
        assertTrue(r.body().contains("dku_http_requests_count "));
        assertTrue(r.body().contains("dku_jvm_heap_used "));

        // %5E is an encoded ^, so the name filter is anchored at the start. It keeps
        // dku_jvm_threads and drops the HTTP request series.
        String jvmOnly = call("GET", "/publicapi/metrics-prometheus?name=%5Edku_jvm", adminKey(), null).body();
        assertTrue(jvmOnly.contains("dku_jvm_threads "));
        assertFalse(jvmOnly.contains("dku_http_requests"));
    }

    @Test
    void instanceInfoForAnyCallerAndDataDirectoryForAdmins() throws Exception {
        String userKey = BackendHarness.createUserWithKey("metrics-user");
        JsonObject asUser = call("GET", "/publicapi/instance-info", userKey, null).json();
        // Any user with a key gets nodeType, but only the admin call includes dataDirectory.
        assertEquals("DESIGN", asUser.get("nodeType").getAsString());
        assertFalse(asUser.has("dataDirectory"));
        assertTrue(call("GET", "/publicapi/instance-info", adminKey(), null).json().has("dataDirectory"));

        assertEquals(403, call("GET", "/publicapi/internal-metrics", userKey, null).status());
        assertEquals(403, call("GET", "/publicapi/metrics-prometheus", userKey, null).status());
        // With no key at all, even instance-info answers 403.
        assertEquals(403, call("GET", "/publicapi/instance-info", null, null).status());
    }
}
