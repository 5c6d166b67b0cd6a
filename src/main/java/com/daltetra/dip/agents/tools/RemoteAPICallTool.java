/*
 * Lets an agent call an HTTP service. getInputSchema tells the agent what JSON to build: either
 * params.inputSchema as given, or one query string. run POSTs exactly that JSON to params.url with
 * the configured headers. The runner's HttpClient is built in init, so init must have run before
 * run; it connects within 10 seconds, always over HTTP/1.1, and each request may take up to two
 * minutes. A non-2xx status becomes an exception.
 */
package com.daltetra.dip.agents.tools;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.lang3.StringUtils;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

/**
 * Calls an outside service: POSTs the input as JSON to {@code params.url} (with the headers of
 * {@code params.headers}) and answers what it sends back (JSON, or else its text). The input is what
 * {@code params.inputSchema} tells (by default, one string {@code query}).
 */
public class RemoteAPICallTool extends AgentToolMeta {
    @Override
    public String getType() {
        return "RemoteAPICall";
    }

    @Override
    protected String getDefaultDescription(AgentTool tool) {
        return "Calls the service at " + param(tool, "url");
    }

    @Override
    protected JsonObject getInputSchema(AgentTool tool) {
        return tool.params.has("inputSchema") ? tool.params.getAsJsonObject("inputSchema") : stringsSchema("query");
    }

    @Override
    public void validate(AgentTool tool) {
        // URI.create throws IllegalArgumentException on a malformed url; that is the whole check,
        // and the service is not contacted.
        URI.create(requireParam(tool, "url"));
    }

    @Override
    public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws DKUSecurityException {
        // Reaches no object of this program
    }

    @Override
    public AgentToolRunner buildRunner(AuthCtx authCtx, String contextProjectKey, AgentTool tool) {
        return new AgentToolRunner() {
            private HttpClient client;

            @Override
            public void init() {
                client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).version(HttpClient.Version.HTTP_1_1).build();
            }

            @Override
            public AgentToolOutput run(AgentToolInput input) throws Exception {
                HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(requireParam(tool, "url"))).timeout(Duration.ofMinutes(2))
                        .header("Content-Type", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString(JSON.json(input.input), StandardCharsets.UTF_8));
                if (tool.params.has("headers")) {
                    // Each value is read with getAsString, so headers is expected to map names to
                    // strings; header adds values, so these go alongside the Content-Type set
                    // above instead of replacing it.
                    tool.params.getAsJsonObject("headers").entrySet().forEach(h -> b.header(h.getKey(), h.getValue().getAsString()));
                }
                HttpResponse<String> r = client.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Integer division keeps the status class: 200 and 204 give 2 and pass, while 302
                // gives 3 and 404 gives 4 and fail; the message quotes at most 500 characters of
                // the body.
                if (r.statusCode() / 100 != 2) {
                    throw new IllegalStateException("The service answered HTTP " + r.statusCode() + ": " + StringUtils.abbreviate(r.body(), 500));
                }
                JsonElement output;
                try {
                    // A body that does not parse as JSON is kept as a plain string primitive, so a
                    // 2xx answer always produces an output.
                    output = JsonParser.parseString(r.body());
                } catch (JsonParseException e) {
                    output = new JsonPrimitive(r.body());
                }
                AgentToolOutput out = new AgentToolOutput();
                out.output = output;
                return out;
            }
        };
    }
}
