package com.daltetra.dip.llm.online;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang3.StringUtils;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A client on one model of an OpenAI-compatible provider: a chat completion is a POST of the
 * messages to {@code <baseURL>/chat/completions}. Closing it stops its connection threads.
 */
public class LLMClient implements AutoCloseable {
    static DKULogger logger = DKULogger.getLogger("dku.llm.client");

    private final String baseURL;
    private final String model;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "llm-client");
        t.setDaemon(true);
        return t;
    });
    private final HttpClient httpClient;

    LLMClient(String baseURL, String model) {
        this.baseURL = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
        this.model = model;
        this.httpClient = HttpClient.newBuilder().executor(executor).version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
    }

    public enum ChatMessagePartType { TEXT, IMAGE_INLINE, IMAGE_URI }

    /** A part of a message made of several: a text, or an image given inline (base64) or by URL. */
    public static class ChatMessagePart {
        public ChatMessagePartType type;
        public String text;
        public String inlineImage;
        public String imageMimeType;
        public String imageUrl;

        public ChatMessagePart withText(String text) {
            this.type = ChatMessagePartType.TEXT;
            this.text = text;
            return this;
        }
    }

    public static class ChatMessage {
        public String role;
        public String content;
        /** When set, the message is these parts and not {@code content}. */
        public List<ChatMessagePart> parts;

        public ChatMessage() {
        }

        public ChatMessage(String role, String content) {
            this.role = role;
            this.content = content;
        }

        public ChatMessage(String role, List<ChatMessagePart> parts) {
            this.role = role;
            this.parts = parts;
        }
    }

    public static class SingleCompletionQuery {
        public List<ChatMessage> messages = new ArrayList<>();
    }

    public static class CompletionSettings {
        public Integer maxOutputTokens;
    }

    /** The model's answer (ok, text), or why there is none (errorMessage). */
    public static class SimpleCompletionResponseOrError {
        public boolean ok;
        public String text;
        public String errorMessage;

        static SimpleCompletionResponseOrError error(String message) {
            SimpleCompletionResponseOrError r = new SimpleCompletionResponseOrError();
            r.errorMessage = message;
            return r;
        }
    }

    /** Runs one chat completion; a provider that fails or cannot be reached gives an error response. */
    public SimpleCompletionResponseOrError complete(SingleCompletionQuery query, CompletionSettings settings) throws InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray messages = new JsonArray();
        for (ChatMessage m : query.messages) {
            JsonObject jm = new JsonObject();
            jm.addProperty("role", m.role);
            if (m.parts != null) {
                jm.add("content", partsJson(m.parts));
            } else {
                jm.addProperty("content", m.content);
            }
            messages.add(jm);
        }
        body.add("messages", messages);
        if (settings != null && settings.maxOutputTokens != null) body.addProperty("max_tokens", settings.maxOutputTokens);

        String url = baseURL + "/chat/completions";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(JSON.json(body), StandardCharsets.UTF_8))
                .build();
        HttpResponse<String> response;
        try {
            response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            logger.warn("Cannot reach LLM provider at " + url, e);
            return SimpleCompletionResponseOrError.error("Cannot reach LLM provider at " + url + ": " + e);
        }
        JsonObject answer;
        try {
            JsonElement parsed = JsonParser.parseString(response.body());
            answer = parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            answer = new JsonObject();
        }
        if (response.statusCode() / 100 != 2) {
            JsonElement error = answer.get("error");
            String message = error != null && error.isJsonObject() && error.getAsJsonObject().has("message")
                    ? error.getAsJsonObject().get("message").getAsString() : StringUtils.abbreviate(response.body(), 500);
            return SimpleCompletionResponseOrError.error("LLM provider answered HTTP " + response.statusCode() + ": " + message);
        }
        JsonArray choices = answer.has("choices") && answer.get("choices").isJsonArray() ? answer.getAsJsonArray("choices") : null;
        if (choices == null || choices.isEmpty() || !choices.get(0).getAsJsonObject().has("message")) {
            return SimpleCompletionResponseOrError.error("LLM provider answered no choice: " + StringUtils.abbreviate(response.body(), 500));
        }
        JsonElement content = choices.get(0).getAsJsonObject().getAsJsonObject("message").get("content");
        SimpleCompletionResponseOrError r = new SimpleCompletionResponseOrError();
        r.ok = true;
        r.text = content == null || content.isJsonNull() ? "" : content.getAsString();
        return r;
    }

    /** The parts as OpenAI content parts: {@code text}, or {@code image_url} with a data URL for an inline image. */
    private static JsonArray partsJson(List<ChatMessagePart> parts) {
        JsonArray ret = new JsonArray();
        for (ChatMessagePart p : parts) {
            JsonObject jp = new JsonObject();
            if (p.type == ChatMessagePartType.TEXT) {
                jp.addProperty("type", "text");
                jp.addProperty("text", p.text);
            } else {
                JsonObject url = new JsonObject();
                url.addProperty("url", p.type == ChatMessagePartType.IMAGE_INLINE ? "data:" + p.imageMimeType + ";base64," + p.inlineImage : p.imageUrl);
                jp.addProperty("type", "image_url");
                jp.add("image_url", url);
            }
            ret.add(jp);
        }
        return ret;
    }

    @Override
    public void close() {
        executor.shutdownNow();
    }
}
