/*
 * Talks to one model behind an OpenAI-style HTTP API and turns its JSON answers into the plain
 * data classes declared here. Chat completions, streamed chats, embeddings, rerankings and image
 * generations all follow the same path. The body is built from the query and settings, the
 * cost-limit check runs, the request is POSTed through one shared HttpClient, and the usage in the
 * answer goes to record(). record() adds tokens and estimated cost to the running totals that
 * getTotalCRU later reports, and passes each cost to the cost-limiting counters. After close() the
 * client's threads are stopped, so it should not be used again.
 */
package com.daltetra.dip.llm.online;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.JSONRedactor;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * A client on one model of an LLM provider, over the OpenAI-compatible protocol at the provider's
 * base URL: chat completions (whole or streamed), embeddings, image generations and rerankings. It
 * adds up the tokens and cost of its calls. Closing it stops its connection threads.
 */
public class LLMClient implements AutoCloseable {
    /**
     * Only complete() writes here, with a warning when a completion cannot be obtained.
     */
    static DKULogger logger = DKULogger.getLogger("dku.llm.client");

    private final String baseURL;
    private final String model;
    private final String apiKey;
    private final AbstractLLMConnection connection;
    private final EnrichedLLMStructuredRef enrichedRef;
    /**
     * The HttpClient runs its connection work on these threads. They are daemons, so a client that
     * is never closed still does not keep the JVM alive. close() shuts the pool down.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "llm-client");
        t.setDaemon(true);
        return t;
    });
    /**
     * Speaks HTTP/1.1 only, and gives up connecting after 10 seconds. Each request also gets its
     * own 5-minute timeout in request().
     */
    private final HttpClient httpClient;
    /**
     * Running sums over every recorded call of this client. Only record() changes them, under the
     * client's lock, and getTotalCRU reads them under the same lock.
     */
    private final UsageMetadata totalUsage = new UsageMetadata();
    /**
     * Counts every call that reached record(), including calls whose answer carried no usage.
     */
    private int totalQueries;
    /** Run once the client is closed (revokes what was handed to the server it talks to). */
    Runnable onClose;

    /**
     * Without a connection and structured ref, cost() always gives 0 and record() passes a null
     * connection name. Without an API key, no Authorization header is sent.
     */
    LLMClient(String baseURL, String model) {
        this(baseURL, model, null, null, null);
    }

    LLMClient(String baseURL, String model, String apiKey, AbstractLLMConnection connection, EnrichedLLMStructuredRef enrichedRef) {
        this.baseURL = baseURL.endsWith("/") ? baseURL.substring(0, baseURL.length() - 1) : baseURL;
        this.model = model;
        this.apiKey = apiKey;
        this.connection = connection;
        this.enrichedRef = enrichedRef;
        this.httpClient = HttpClient.newBuilder().executor(executor).version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
    }

    public enum ChatMessagePartType { TEXT, IMAGE_INLINE, IMAGE_URI }

    /**
     * The type decides which fields matter: text for TEXT, inlineImage and imageMimeType for
     * IMAGE_INLINE, imageUrl for IMAGE_URI.
     */
    public static class ChatMessagePart {
        public ChatMessagePartType type;
        public String text;
        /** Base64 data of an inline image, and its MIME type. */
        public String inlineImage;
        public String imageMimeType;
        public String imageUrl;

        public ChatMessagePart withText(String text) {
            this.type = ChatMessagePartType.TEXT;
            this.text = text;
            return this;
        }

        /**
         * An image given by URI has no data here, so this is false for it. It is false too for an
         * inline part whose data is null.
         */
        public boolean containsImageData() {
            return type == ChatMessagePartType.IMAGE_INLINE && inlineImage != null;
        }

        public String getImageData() {
            return inlineImage;
        }
    }

    /**
     * The JSON "type" value "function" maps to FunctionToolCall, the only kind of tool call that
     * buildChatBody sends back to the provider.
     */
    @PolyJSON({@Mapping(value = FunctionToolCall.class, type = "function")})
    public static abstract class AbstractToolCall {
        public String id;
        // Read from the provider's "index" field, which streamed answers use to tell apart the
        // calls whose pieces arrive in separate chunks.
        public Integer index;
    }

    public static class FunctionToolCallInfo {
        public String name;
        /** The arguments as JSON text. */
        public String arguments;
    }

    public static class FunctionToolCall extends AbstractToolCall {
        public FunctionToolCallInfo function;
    }

    /**
     * Sent as a "tool" message whose tool_call_id is callId, so callId must match the id of the
     * call being answered.
     */
    public static class ToolOutput {
        public String callId;
        public String output;
    }

    @PolyJSON({@Mapping(value = FunctionTool.class, type = "function")})
    public static abstract class AbstractTool {
    }

    public static class FunctionToolDesc {
        public String name;
        public String description;
        public JsonObject parameters;

        public void setParameters(JsonObject parameters) {
            this.parameters = parameters;
        }
    }

    public static class FunctionTool extends AbstractTool {
        public FunctionToolDesc function;
    }

    /**
     * buildChatBody sends NONE as "none", REQUIRED as "required" and AUTO as "auto". TOOL_NAME
     * becomes an object naming the one function the model must call.
     */
    @PolyJSON({@Mapping(value = AutoToolChoice.class, type = "AUTO"), @Mapping(value = NoneToolChoice.class, type = "NONE"),
            @Mapping(value = RequiredToolChoice.class, type = "REQUIRED"), @Mapping(value = NamedToolChoice.class, type = "TOOL_NAME")})
    public static abstract class ToolChoice {
    }

    public static class AutoToolChoice extends ToolChoice {
    }

    public static class NoneToolChoice extends ToolChoice {
    }

    public static class RequiredToolChoice extends ToolChoice {
    }

    public static class NamedToolChoice extends ToolChoice {
        public String name;
    }

    /**
     * Only the JSON variant changes the request. A text format adds no response_format at all.
     */
    @PolyJSON({@Mapping(value = ResponseFormatText.class, type = "text"), @Mapping(value = ResponseFormatJson.class, type = "json")})
    public static abstract class ResponseFormat {
    }

    public static class ResponseFormatText extends ResponseFormat {
    }

    /** JSON answers, following the schema when there is one. */
    public static class ResponseFormatJson extends ResponseFormat {
        /**
         * When set, the provider is asked for "json_schema" output. The schema's "title", if
         * present, names it, otherwise the name "answer" is used.
         */
        public JsonObject schema;
    }

    /** What a reasoning model keeps of its reasoning between turns. */
    public static class MemoryFragment {
        public JsonElement llmReasoning;
    }

    public static class SourceItem {
        public String type;
        public String text;
        /** The rows of a RECORDS item. */
        public JsonElement records;
    }

    public static class Artifact {
        public String type;
        public String name;
        public String description;
        public List<SourceItem> parts = new ArrayList<>();
    }

    /**
     * buildChatBody sends parts when they are not null, otherwise content. A message with tool
     * outputs is replaced by one "tool" message per output, and its other fields are not sent.
     */
    public static class ChatMessage {
        public String role;
        public String content;
        public List<ChatMessagePart> parts;
        public List<AbstractToolCall> toolCalls;
        public List<ToolOutput> toolOutputs;
        public MemoryFragment memoryFragment;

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

        /** Makes the message hold this text alone. */
        public void setTextOnly(String text) {
            // Parts are cleared because buildChatBody prefers parts over content whenever parts is
            // not null.
            this.content = text;
            this.parts = null;
        }

        /** The text of the message: its content, or its text parts. */
        public String getText() {
            // Content wins even when parts are also set.
            if (content != null) return content;
            if (parts == null) return "";
            StringBuilder sb = new StringBuilder();
            for (ChatMessagePart p : parts) {
                // Text parts are joined by newlines and image parts are skipped. For example parts
                // TEXT "a", IMAGE_INLINE, TEXT "b" give "a\nb".
                if (p.type == ChatMessagePartType.TEXT && p.text != null) sb.append(sb.length() > 0 ? "\n" : "").append(p.text);
            }
            return sb.toString();
        }
    }

    public static class SingleCompletionQuery {
        /**
         * May hold null entries; buildChatBody and the helpers below skip them.
         */
        public List<ChatMessage> messages = new ArrayList<>();
        /** Cost-allocation tags reported with the usage of the query. */
        public List<String> allocationTags = new ArrayList<>();
        /** What the caller hands an agent beside the messages (not sent to plain LLMs). */
        public JsonObject context;

        /** A copy whose inline images are left out, for logs. */
        public SingleCompletionQuery getSafeForLoggingCopy() {
            // The copy is deep, so the caller's query keeps its image data while the copy's is
            // replaced.
            SingleCompletionQuery copy = JSON.deepCopy(this);
            for (ChatMessage m : copy.messages) {
                if (m != null && m.parts != null) {
                    // Each inline image is replaced by its length only. For example a
                    // 10000-character base64 string becomes "<10000 chars>".
                    m.parts.stream().filter(ChatMessagePart::containsImageData).forEach(p -> p.inlineImage = "<" + p.inlineImage.length() + " chars>");
                }
            }
            return copy;
        }

        /**
         * Gathers both inline and URI images, in message order and then part order. The parts are
         * the query's own objects, not copies.
         */
        public List<ChatMessagePart> getImageParts() {
            List<ChatMessagePart> ret = new ArrayList<>();
            for (ChatMessage m : messages) {
                if (m == null || m.parts == null) continue;
                m.parts.stream().filter(p -> p.type == ChatMessagePartType.IMAGE_INLINE || p.type == ChatMessagePartType.IMAGE_URI).forEach(ret::add);
            }
            return ret;
        }
    }

    /**
     * buildChatBody maps OFF to "minimal", STANDARD to "medium", and sends customReasoningEffort
     * as given for CUSTOM.
     */
    public enum ReasoningEffort { OFF, STANDARD, CUSTOM }

    /**
     * Every field left null is left out of the request body, so the provider's default applies.
     */
    public static class CompletionSettings {
        public Integer maxOutputTokens;
        public Double temperature;
        public Double topP;
        public Double frequencyPenalty;
        public Double presencePenalty;
        public Boolean logProbs;
        public Integer topLogProbs;
        public Map<Integer, Double> logitBias;
        public List<String> stopSequences;
        public ResponseFormat responseFormat;
        public List<AbstractTool> tools;
        public ToolChoice toolChoice;
        public ReasoningEffort reasoningEffort;
        public String customReasoningEffort;
    }

    /** Why a completion ended; {@link #toString()} gives the OpenAI name. */
    public enum FinishReason {
        /**
         * The lowercase names are the values of the provider's "finish_reason" field.
         */
        STOP("stop"), LENGTH("length"), TOOL_CALLS("tool_calls"), CONTENT_FILTER("content_filter"), UNKNOWN("unknown");

        private final String openAIName;

        FinishReason(String openAIName) {
            this.openAIName = openAIName;
        }

        /**
         * Unknown names are kept apart from a missing one. "stop" gives STOP, "weird" gives
         * UNKNOWN, and null gives null.
         */
        static FinishReason fromOpenAI(String name) {
            for (FinishReason r : values()) {
                if (r.openAIName.equals(name)) return r;
            }
            return name == null ? null : UNKNOWN;
        }

        @Override
        public String toString() {
            return openAIName;
        }
    }

    public enum LLMErrorType { REFUSAL, PROVIDER_ERROR }

    public static class SimpleLogProb {
        public String token;
        public double logProb;
    }

    /**
     * topLogProbs stays null when the provider sends no "top_logprobs" for the token.
     */
    public static class DetailedLogProb extends SimpleLogProb {
        public List<SimpleLogProb> topLogProbs;
    }

    /** Tokens and cost of calls. */
    public static class UsageMetadata {
        public int promptTokens;
        public int completionTokens;
        public int totalTokens;
        public double estimatedCost;

        public UsageMetadata() {
        }

        /**
         * Only successful responses count; a null or failed one leaves every sum at zero.
         */
        public UsageMetadata(ImageGenerationResponseOrError resp) {
            if (resp != null && resp.ok) add(resp.promptTokens, resp.completionTokens, resp.estimatedCost);
        }

        /**
         * Null counts add nothing. totalTokens is recomputed from the two sums rather than taken
         * from the provider. For example add(100, 20, 0.01) on an empty object gives 100, 20, 120
         * and 0.01.
         */
        public synchronized void add(Integer prompt, Integer completion, double cost) {
            promptTokens += prompt == null ? 0 : prompt;
            completionTokens += completion == null ? 0 : completion;
            totalTokens = promptTokens + completionTokens;
            estimatedCost += cost;
        }
    }

    /** The model's answer (ok, text, tool calls), or why there is none (errorMessage, errorType). */
    public static class SimpleCompletionResponseOrError {
        public boolean ok;
        public String text;
        public String errorMessage;
        public LLMErrorType errorType;
        /**
         * Null when the provider's message has no "tool_calls" array.
         */
        public List<AbstractToolCall> toolCalls;
        /**
         * Null when the provider sent no finish_reason.
         */
        public FinishReason finishReason;
        public List<DetailedLogProb> logProbs;
        public Integer promptTokens;
        public Integer completionTokens;
        public Integer totalTokens;
        public double estimatedCost;
        public MemoryFragment memoryFragment;
        public List<Artifact> artifacts;
        /**
         * Not set by complete(); it is left for callers to fill.
         */
        public UsageMetadata totalUsage;
        public LLMMeshTraceSpan trace;

        /**
         * ok stays false, and every other field keeps its default.
         */
        static SimpleCompletionResponseOrError error(String message) {
            SimpleCompletionResponseOrError r = new SimpleCompletionResponseOrError();
            r.errorMessage = message;
            r.errorType = LLMErrorType.PROVIDER_ERROR;
            return r;
        }

        /**
         * Same as error() but typed REFUSAL, so callers can tell a refusal from a provider
         * failure.
         */
        public static SimpleCompletionResponseOrError refusal(String message) {
            SimpleCompletionResponseOrError r = error(message);
            r.errorType = LLMErrorType.REFUSAL;
            return r;
        }
    }

    /**
     * streamComplete fills only text, toolCalls and logProbs; artifacts and memoryFragment stay
     * null.
     */
    public static class StreamedCompletionResponseChunk {
        public String text;
        public List<AbstractToolCall> toolCalls;
        public List<DetailedLogProb> logProbs;
        public List<Artifact> artifacts;
        public MemoryFragment memoryFragment;
    }

    /**
     * The usage fields come from the last stream event that carried "usage". They stay null when
     * no event did, and the cost is then 0.
     */
    public static class StreamedCompletionResponseFooter {
        public FinishReason finishReason;
        public Integer promptTokens;
        public Integer completionTokens;
        public Integer totalTokens;
        public double estimatedCost;
        public UsageMetadata totalUsage;
    }

    /**
     * fromError turns this exception into the REFUSAL error type, and any other exception into
     * PROVIDER_ERROR.
     */
    public static class RefusalException extends Exception {
        public RefusalException(String message) {
            super(message);
        }
    }

    public static class EmbeddingQuery {
        public String text;
        /** Base64 data of an image. */
        public String image;

        public boolean hasText() {
            return text != null;
        }

        public boolean hasImage() {
            return image != null;
        }
    }

    public static class EmbeddingSettings {
        /** Size of the vectors, for models that can shorten them. */
        public Integer dimensions;
    }

    /**
     * ok is false for an image-only query and for every text query when the call failed.
     */
    public static class SimpleEmbeddingResponseOrError {
        public boolean ok;
        public double[] embedding;
        public String errorMessage;
        public Integer promptTokens;
    }

    public static class RerankingDocument {
        public String text;
    }

    public static class SingleRerankingQuery {
        public String query;
        public List<RerankingDocument> documents = new ArrayList<>();
    }

    public static class RerankingSettings {
        /** How many of the best documents to keep; all when unset. */
        public Integer topN;
    }

    public static class RerankingsRequest {
        public String llmId;
        public List<SingleRerankingQuery> queries = new ArrayList<>();
        public RerankingSettings settings = new RerankingSettings();
    }

    /**
     * index refers to the order of documents in the query. For example index 2 is
     * query.documents.get(2), whatever its rank in the answer.
     */
    public static class RankedDocument {
        /** Position of the document in the query. */
        public int index;
        public double relevanceScore;
    }

    public static class SingleRerankingResponseOrError {
        public boolean ok;
        public List<RankedDocument> documents;
        public String errorMessage;
    }

    /**
     * generateImages sends only the prompt, nbImages, the size and originalImage. It does not read
     * llmId or guardrails.
     */
    public static class ImageGenerationQuery {
        public String llmId;
        public String prompt;
        public int nbImages = 1;
        public Integer width;
        public Integer height;
        /** Base64 data of an image to vary, if any. */
        public String originalImage;
        public GuardrailsPipelineSettings guardrails;
    }

    public static class ImageGenerationImage {
        /** Base64 data. */
        public String data;
        /**
         * generateImages never changes this, so every image it returns is labelled PNG.
         */
        public String mimeType = "image/png";
    }

    public static class ImageGenerationResponse {
        public List<ImageGenerationImage> images = new ArrayList<>();
        public Integer promptTokens;
        public Integer completionTokens;
        public double estimatedCost;
    }

    public static class ImageGenerationResponseOrError extends ImageGenerationResponse {
        public boolean ok;
        public String errorMessage;
        public LLMErrorType errorType;
        public JsonArray guardrailsAuditData;
        public LLMMeshTraceSpan trace;
        public UsageMetadata totalUsage;

        /**
         * Copies the result fields and marks success. Error fields and guardrails data stay null.
         */
        public static ImageGenerationResponseOrError fromSuccess(ImageGenerationResponse r) {
            ImageGenerationResponseOrError ret = new ImageGenerationResponseOrError();
            ret.ok = true;
            ret.images = r.images;
            ret.promptTokens = r.promptTokens;
            ret.completionTokens = r.completionTokens;
            ret.estimatedCost = r.estimatedCost;
            return ret;
        }

        /**
         * The message is the exception's own and may be null. ok stays false.
         */
        public static ImageGenerationResponseOrError fromError(Exception e) {
            ImageGenerationResponseOrError ret = new ImageGenerationResponseOrError();
            ret.errorMessage = e.getMessage();
            ret.errorType = e instanceof RefusalException ? LLMErrorType.REFUSAL : LLMErrorType.PROVIDER_ERROR;
            return ret;
        }
    }

    /** A timed step of an LLM-mesh call, with its sub-steps and the usage it reports. */
    public static class LLMMeshTraceSpan implements AutoCloseable {
        public String name;
        public String begin;
        public String end;
        public long durationMs;
        public List<LLMMeshTraceSpan> children = new ArrayList<>();
        public UsageMetadata usageMetadata;
        public JsonObject attributes = new JsonObject();
        public JsonObject inputs;
        public JsonObject outputs;
        /**
         * Transient so it is not serialised. It uses the monotonic clock, which is why durations
         * do not depend on the wall-clock time kept in begin.
         */
        private transient long startNanos;

        /**
         * begin holds the wall-clock instant as ISO-8601 text for display; startNanos is used only
         * to measure the duration.
         */
        public static LLMMeshTraceSpan start(String name) {
            LLMMeshTraceSpan s = new LLMMeshTraceSpan();
            s.name = name;
            s.begin = java.time.Instant.now().toString();
            s.startNanos = System.nanoTime();
            return s;
        }

        /**
         * Synchronized so that work running on several threads can attach children to one parent
         * without losing any. The child is already started when it is returned.
         */
        public synchronized LLMMeshTraceSpan withChildSpan(String name) {
            LLMMeshTraceSpan child = start(name);
            children.add(child);
            return child;
        }

        /** Keeps a copy of the tool call's input. */
        public void setToolInput(Object input) {
            inputs = JSON.toJsonObject(input);
        }

        /** Keeps a copy of the tool's output, without the trace it carries (kept as a child span). */
        public void setToolOutput(Object output) {
            // The nested trace is dropped from the copy only; the output object itself is not
            // changed.
            outputs = JSON.toJsonObject(output);
            outputs.remove("trace");
        }

        @Override
        public void close() {
            // Only the first close counts, so the end time and duration are not overwritten. For
            // example 2,500,000,000 ns after start gives durationMs 2500.
            if (end == null) {
                end = java.time.Instant.now().toString();
                durationMs = (System.nanoTime() - startNanos) / 1_000_000;
            }
        }
    }

    /** What is hidden of inputs sent to LLMs and tools before they are logged or audited: secrets. */
    public static JSONRedactor.RedactionConfig inputRedactionConfig() {
        return new JSONRedactor.RedactionConfig(Set.of("password", "secret", "apikey", "api_key", "token"));
    }

    public AbstractLLMConnection getConnection() {
        return connection;
    }

    public EnrichedLLMStructuredRef getEnrichedRef() {
        return enrichedRef;
    }

    /** Fails when the connection stores images but its folder is not set or does not exist. */
    public void throwIfBadImageAuditFolder() {
        // Nothing to check without a connection or when its parameters do not ask to store images.
        if (connection == null || !connection.getLLMConnectionParams().storeImages) return;
        String ref = connection.getLLMConnectionParams().imageAuditManagedFolderRef;
        if (StringUtils.isBlank(ref)) {
            throw new IllegalArgumentException("Connection " + connection.name + " stores images but names no managed folder for them");
        }
        // The read transaction is held only for the folder lookup and is closed by the try block
        // even when the lookup throws.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).beginRead()) {
            SpringUtils.getBean(ManagedFolderDAO.class).getMandatory(AnyLoc.resolveFull(ref));
        }
    }

    /**
     * Needs both the connection and the structured ref to find the model's prices, and is 0
     * otherwise. For example 1200 prompt tokens at 0.5 per 1K plus 300 completion tokens at 1.5
     * per 1K give 0.6 + 0.45 = 1.05.
     */
    private double cost(Integer promptTokens, Integer completionTokens) {
        AbstractLLMConnection.LLMModelSettings m = connection == null || enrichedRef == null ? null : connection.findModel(enrichedRef.modelId);
        if (m == null) return 0;
        return (promptTokens == null ? 0 : promptTokens) * m.promptCostPer1KTokens / 1000
                + (completionTokens == null ? 0 : completionTokens) * m.completionCostPer1KTokens / 1000;
    }

    /**
     * Synchronized so that the query count and the usage sums always move together, even when
     * calls finish on several threads. It runs once per successful call, whether or not the answer
     * carried token counts.
     */
    private synchronized double record(Integer promptTokens, Integer completionTokens) {
        totalQueries++;
        double c = cost(promptTokens, completionTokens);
        totalUsage.add(promptTokens, completionTokens, c);
        // The spent cost goes to the shared counters under the connection's name, or a null name
        // when there is no connection.
        SpringUtils.getBean(LLMCostLimitingCountersRepository.class).countAllowed(connection == null ? null : connection.name, c);
        return c;
    }

    /** Fails, the query counted as blocked, when a cost-limiting quota covering the connection has reached its limit. */
    private void checkCostLimits() throws IOException {
        String blocked = SpringUtils.getBean(LLMCostLimitingCountersRepository.class).countIfBlocked(connection == null ? null : connection.name);
        if (blocked != null) throw new IOException(blocked);
    }

    /** The usage of all the calls of this client, or null when it made none. */
    public synchronized ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, EnrichedLLMStructuredRef ref) {
        // Null rather than an empty usage, so a client that made no call reports nothing.
        if (totalQueries == 0) return null;
        ComputeResourceUsage cru = new ComputeResourceUsage();
        cru.llmUsage.llmId = ref == null ? model : ref.id;
        cru.llmUsage.connection = connection == null ? null : connection.name;
        cru.llmUsage.usageType = usageType;
        cru.llmUsage.totalQueries = totalQueries;
        // Every query is counted as a cache miss, because this client answers each one from the
        // provider.
        cru.llmUsage.cacheMissQueries = totalQueries;
        cru.llmUsage.promptTokens = totalUsage.promptTokens;
        cru.llmUsage.completionTokens = totalUsage.completionTokens;
        cru.llmUsage.estimatedCostUSD = totalUsage.estimatedCost;
        return cru;
    }

    /**
     * Converts the query into the chat request body: the model, the messages in order, then only
     * the settings that are set.
     */
    private JsonObject buildChatBody(SingleCompletionQuery query, CompletionSettings settings) {
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        JsonArray messages = new JsonArray();
        for (ChatMessage m : query.messages) {
            // Messages in the memoryFragment role are never sent to the provider.
            if (m == null || "memoryFragment".equals(m.role)) continue;
            // Each tool output becomes a separate "tool" message, and the rest of this message is
            // skipped.
            if (m.toolOutputs != null && !m.toolOutputs.isEmpty()) {
                for (ToolOutput o : m.toolOutputs) {
                    JsonObject jm = new JsonObject();
                    jm.addProperty("role", "tool");
                    jm.addProperty("tool_call_id", o.callId);
                    jm.addProperty("content", o.output);
                    messages.add(jm);
                }
                continue;
            }
            JsonObject jm = new JsonObject();
            jm.addProperty("role", m.role);
            if (m.parts != null) {
                JsonArray parts = new JsonArray();
                for (ChatMessagePart p : m.parts) {
                    JsonObject jp = new JsonObject();
                    if (p.type == ChatMessagePartType.TEXT) {
                        jp.addProperty("type", "text");
                        jp.addProperty("text", p.text);
                    } else {
                        jp.addProperty("type", "image_url");
                        JsonObject url = new JsonObject();
                        // A URI image is sent as its URL. An inline one becomes a data URL, with
                        // PNG assumed when no MIME type is set, for example
                        // "data:image/jpeg;base64,..." for a JPEG.
                        url.addProperty("url", p.type == ChatMessagePartType.IMAGE_URI ? p.imageUrl
                                : "data:" + StringUtils.defaultString(p.imageMimeType, "image/png") + ";base64," + p.inlineImage);
                        jp.add("image_url", url);
                    }
                    parts.add(jp);
                }
                jm.add("content", parts);
            } else {
                jm.addProperty("content", m.content);
            }
            if (m.toolCalls != null && !m.toolCalls.isEmpty()) {
                JsonArray calls = new JsonArray();
                for (AbstractToolCall c : m.toolCalls) {
                    // Only function calls that carry their function details are sent; others are
                    // silently dropped from the list.
                    if (!(c instanceof FunctionToolCall fc) || fc.function == null) continue;
                    JsonObject jc = new JsonObject();
                    jc.addProperty("id", fc.id);
                    jc.addProperty("type", "function");
                    JsonObject f = new JsonObject();
                    f.addProperty("name", fc.function.name);
                    f.addProperty("arguments", fc.function.arguments);
                    jc.add("function", f);
                    calls.add(jc);
                }
                jm.add("tool_calls", calls);
            }
            messages.add(jm);
        }
        body.add("messages", messages);
        // With no settings, the body holds just the model and messages.
        if (settings == null) return body;
        if (settings.maxOutputTokens != null) body.addProperty("max_tokens", settings.maxOutputTokens);
        if (settings.temperature != null) body.addProperty("temperature", settings.temperature);
        if (settings.topP != null) body.addProperty("top_p", settings.topP);
        if (settings.frequencyPenalty != null) body.addProperty("frequency_penalty", settings.frequencyPenalty);
        if (settings.presencePenalty != null) body.addProperty("presence_penalty", settings.presencePenalty);
        if (settings.logProbs != null) body.addProperty("logprobs", settings.logProbs);
        if (settings.topLogProbs != null) body.addProperty("top_logprobs", settings.topLogProbs);
        if (settings.logitBias != null) body.add("logit_bias", JSON.gson().toJsonTree(settings.logitBias));
        if (settings.stopSequences != null) body.add("stop", JSON.gson().toJsonTree(settings.stopSequences));
        // A plain-text format, like a null one, adds nothing here.
        if (settings.responseFormat instanceof ResponseFormatJson rf) {
            JsonObject format = new JsonObject();
            if (rf.schema != null) {
                format.addProperty("type", "json_schema");
                JsonObject schema = new JsonObject();
                // The schema's title, when it has one, names the structured output; otherwise the
                // name "answer" is used.
                schema.addProperty("name", rf.schema.has("title") ? rf.schema.get("title").getAsString() : "answer");
                schema.add("schema", rf.schema);
                format.add("json_schema", schema);
            } else {
                format.addProperty("type", "json_object");
            }
            body.add("response_format", format);
        }
        if (settings.tools != null && !settings.tools.isEmpty()) {
            JsonArray tools = new JsonArray();
            for (AbstractTool t : settings.tools) {
                // Only function tools with a description object are sent. Their description and
                // parameters are optional in the request.
                if (!(t instanceof FunctionTool ft) || ft.function == null) continue;
                JsonObject jt = new JsonObject();
                jt.addProperty("type", "function");
                JsonObject f = new JsonObject();
                f.addProperty("name", ft.function.name);
                if (ft.function.description != null) f.addProperty("description", ft.function.description);
                if (ft.function.parameters != null) f.add("parameters", ft.function.parameters);
                jt.add("function", f);
                tools.add(jt);
            }
            body.add("tools", tools);
        }
        // A named choice must be an object that names the function. The other kinds are plain
        // strings, with anything unrecognised treated as "auto".
        if (settings.toolChoice instanceof NamedToolChoice nc) {
            JsonObject choice = new JsonObject();
            choice.addProperty("type", "function");
            JsonObject f = new JsonObject();
            f.addProperty("name", nc.name);
            choice.add("function", f);
            body.add("tool_choice", choice);
        } else if (settings.toolChoice != null) {
            body.addProperty("tool_choice", settings.toolChoice instanceof NoneToolChoice ? "none"
                    : settings.toolChoice instanceof RequiredToolChoice ? "required" : "auto");
        }
        // CUSTOM sends the custom text as is, even when it is null.
        if (settings.reasoningEffort == ReasoningEffort.CUSTOM) {
            body.addProperty("reasoning_effort", settings.customReasoningEffort);
        } else if (settings.reasoningEffort != null) {
            body.addProperty("reasoning_effort", settings.reasoningEffort == ReasoningEffort.OFF ? "minimal" : "medium");
        }
        return body;
    }

    /**
     * Every call gets a 5-minute timeout and a JSON content type. The bearer header is added only
     * for a non-blank key.
     */
    private HttpRequest.Builder request(String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseURL + path)).timeout(Duration.ofMinutes(5))
                .header("Content-Type", "application/json");
        if (StringUtils.isNotBlank(apiKey)) b.header("Authorization", "Bearer " + apiKey);
        return b;
    }

    /** The JSON answer of a POST, or an exception telling why there is none. */
    private JsonObject post(String path, JsonObject body) throws IOException, InterruptedException {
        // The quota check comes first, so a blocked query is never sent and its IOException is
        // returned like any provider failure.
        checkCostLimits();
        HttpResponse<String> response = httpClient.send(request(path).POST(HttpRequest.BodyPublishers.ofString(JSON.json(body), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // The body is parsed before the status is checked, so an error answer can supply its own
        // message.
        JsonObject answer = parseObject(response.body());
        // Any status outside 200 to 299 fails. For example 204 / 100 is 2 and passes, while 404 /
        // 100 is 4 and throws.
        if (response.statusCode() / 100 != 2) throw new IOException(providerError(response.statusCode(), answer, response.body()));
        return answer;
    }

    /**
     * Never returns null: text that is not JSON, or JSON that is not an object, gives an empty
     * object, so callers can test fields without null checks.
     */
    private static JsonObject parseObject(String s) {
        try {
            JsonElement parsed = JsonParser.parseString(s);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
        } catch (JsonParseException e) {
            return new JsonObject();
        }
    }

    /**
     * Uses error.message from the provider's JSON when present, otherwise the raw body cut to 500
     * characters. Either way the message starts with "LLM ".
     */
    private static String providerError(int status, JsonObject answer, String raw) {
        JsonElement error = answer.get("error");
        String message = error != null && error.isJsonObject() && error.getAsJsonObject().has("message")
                ? error.getAsJsonObject().get("message").getAsString() : StringUtils.abbreviate(raw, 500);
        return "LLM provider answered HTTP " + status + ": " + message;
    }

    private static Integer intOrNull(JsonObject o, String name) {
        // A missing field and an explicit JSON null both give null, as does a null object.
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsInt() : null;
    }

    private static String stringOrNull(JsonObject o, String name) {
        return o != null && o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    /**
     * Every entry becomes a function call, whatever its declared type. A missing "function" object
     * gives a call whose name and arguments are null.
     */
    private static List<AbstractToolCall> parseToolCalls(JsonObject message) {
        if (message == null || !message.has("tool_calls") || !message.get("tool_calls").isJsonArray()) return null;
        List<AbstractToolCall> ret = new ArrayList<>();
        for (JsonElement e : message.getAsJsonArray("tool_calls")) {
            JsonObject jc = e.getAsJsonObject();
            FunctionToolCall c = new FunctionToolCall();
            c.id = stringOrNull(jc, "id");
            c.index = intOrNull(jc, "index");
            c.function = new FunctionToolCallInfo();
            JsonObject f = jc.has("function") ? jc.getAsJsonObject("function") : new JsonObject();
            c.function.name = stringOrNull(f, "name");
            c.function.arguments = stringOrNull(f, "arguments");
            ret.add(c);
        }
        return ret;
    }

    /**
     * Null unless the choice has a "logprobs" object with "content". Each token needs a "logprob"
     * number.
     */
    private static List<DetailedLogProb> parseLogProbs(JsonObject choice) {
        JsonElement lp = choice.get("logprobs");
        if (lp == null || !lp.isJsonObject() || !lp.getAsJsonObject().has("content")) return null;
        List<DetailedLogProb> ret = new ArrayList<>();
        for (JsonElement e : lp.getAsJsonObject().getAsJsonArray("content")) {
            JsonObject o = e.getAsJsonObject();
            DetailedLogProb d = new DetailedLogProb();
            d.token = stringOrNull(o, "token");
            d.logProb = o.get("logprob").getAsDouble();
            if (o.has("top_logprobs")) {
                d.topLogProbs = new ArrayList<>();
                for (JsonElement t : o.getAsJsonArray("top_logprobs")) {
                    SimpleLogProb s = new SimpleLogProb();
                    s.token = stringOrNull(t.getAsJsonObject(), "token");
                    s.logProb = t.getAsJsonObject().get("logprob").getAsDouble();
                    d.topLogProbs.add(s);
                }
            }
            ret.add(d);
        }
        return ret;
    }

    /** Runs one chat completion; a provider that fails or cannot be reached gives an error response. */
    public SimpleCompletionResponseOrError complete(SingleCompletionQuery query, CompletionSettings settings) throws InterruptedException {
        // Only IOException is turned into an error response here. An InterruptedException reaches
        // the caller.
        JsonObject answer;
        try {
            answer = post("/chat/completions", buildChatBody(query, settings));
        } catch (IOException e) {
            logger.warn("LLM completion failed on " + baseURL + ": " + e.getMessage());
            // Messages already starting with "LLM ", such as those from providerError, are passed
            // on unchanged. Others, such as connection failures, are prefixed with the provider
            // URL.
            return SimpleCompletionResponseOrError.error(StringUtils.startsWith(e.getMessage(), "LLM ") ? e.getMessage() : "Cannot reach LLM provider at " + baseURL + ": " + e);
        }
        JsonArray choices = answer.has("choices") && answer.get("choices").isJsonArray() ? answer.getAsJsonArray("choices") : null;
        // Only the first choice is read, and it must contain a message. Otherwise the answer, cut
        // to 500 characters, becomes the error.
        if (choices == null || choices.isEmpty() || !choices.get(0).getAsJsonObject().has("message")) {
            return SimpleCompletionResponseOrError.error("LLM provider answered no choice: " + StringUtils.abbreviate(JSON.json(answer), 500));
        }
        JsonObject choice = choices.get(0).getAsJsonObject();
        JsonObject message = choice.getAsJsonObject("message");
        SimpleCompletionResponseOrError r = new SimpleCompletionResponseOrError();
        r.ok = true;
        r.text = stringOrNull(message, "content");
        // A message with neither content nor tool calls gets empty text. A tool-call-only answer
        // keeps null text.
        if (r.text == null && !message.has("tool_calls")) r.text = "";
        r.toolCalls = parseToolCalls(message);
        r.finishReason = FinishReason.fromOpenAI(stringOrNull(choice, "finish_reason"));
        r.logProbs = parseLogProbs(choice);
        JsonObject usage = answer.has("usage") && answer.get("usage").isJsonObject() ? answer.getAsJsonObject("usage") : null;
        r.promptTokens = intOrNull(usage, "prompt_tokens");
        r.completionTokens = intOrNull(usage, "completion_tokens");
        r.totalTokens = intOrNull(usage, "total_tokens");
        // Runs after a successful answer only. An answer without usage still counts one query, at
        // zero cost.
        r.estimatedCost = record(r.promptTokens, r.completionTokens);
        // A server that runs an agent sends the agent's trace along
        if (answer.has("trace") && answer.get("trace").isJsonObject()) r.trace = JSON.parse(answer.get("trace"), LLMMeshTraceSpan.class);
        return r;
    }

    /**
     * Streams one chat completion: each chunk goes to the consumer as it comes; the footer, with the
     * usage, is returned at the end. A provider that fails throws an IOException.
     */
    public StreamedCompletionResponseFooter streamComplete(SingleCompletionQuery query, CompletionSettings settings,
                                                           Consumer<StreamedCompletionResponseChunk> onChunk) throws IOException, InterruptedException {
        // The same body as complete() sends, plus the stream flags. include_usage asks the
        // provider for a final event with token counts.
        JsonObject body = buildChatBody(query, settings);
        body.addProperty("stream", true);
        JsonObject streamOptions = new JsonObject();
        streamOptions.addProperty("include_usage", true);
        body.add("stream_options", streamOptions);
        // Checked after the body is built but before any request leaves, so a blocked call throws
        // IOException with no network traffic.
        checkCostLimits();
        HttpResponse<InputStream> response = httpClient.send(request("/chat/completions").POST(HttpRequest.BodyPublishers.ofString(JSON.json(body), StandardCharsets.UTF_8)).build(),
                HttpResponse.BodyHandlers.ofInputStream());
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
            // A failing stream is read in full for its error message. The lines are joined with no
            // separator, so a JSON body split over lines still parses.
            if (response.statusCode() / 100 != 2) {
                String raw = reader.lines().reduce("", (a, b) -> a + b);
                throw new IOException(providerError(response.statusCode(), parseObject(raw), raw));
            }
            String line;
            while ((line = reader.readLine()) != null) {
                // Only server-sent-event "data:" lines carry payloads. Blank lines, comments and
                // other fields are skipped. For example "data: {...}" yields "{...}".
                if (!line.startsWith("data:")) continue;
                String data = line.substring(5).trim();
                // [DONE] ends the stream; events after it are not read.
                if (data.equals("[DONE]")) break;
                JsonObject event = parseObject(data);
                // An error sent inside the stream has no status of its own, so it is reported as
                // 500.
                if (event.has("error")) throw new IOException(providerError(500, event, data));
                JsonObject usage = event.has("usage") && event.get("usage").isJsonObject() ? event.getAsJsonObject("usage") : null;
                if (usage != null) {
                    footer.promptTokens = intOrNull(usage, "prompt_tokens");
                    footer.completionTokens = intOrNull(usage, "completion_tokens");
                    footer.totalTokens = intOrNull(usage, "total_tokens");
                }
                JsonArray choices = event.has("choices") && event.get("choices").isJsonArray() ? event.getAsJsonArray("choices") : new JsonArray();
                for (JsonElement ce : choices) {
                    JsonObject choice = ce.getAsJsonObject();
                    String finish = stringOrNull(choice, "finish_reason");
                    // The last finish_reason seen wins, and choices without one leave the earlier
                    // value.
                    if (finish != null) footer.finishReason = FinishReason.fromOpenAI(finish);
                    JsonObject delta = choice.has("delta") && choice.get("delta").isJsonObject() ? choice.getAsJsonObject("delta") : null;
                    StreamedCompletionResponseChunk chunk = new StreamedCompletionResponseChunk();
                    chunk.text = stringOrNull(delta, "content");
                    chunk.toolCalls = parseToolCalls(delta);
                    chunk.logProbs = parseLogProbs(choice);
                    // A chunk reaches the consumer only when it has text or tool calls. Role-only
                    // and usage-only events, and log probabilities arriving without text, are not
                    // passed on.
                    if (chunk.text != null || chunk.toolCalls != null) onChunk.accept(chunk);
                }
            }
        }
        // Usage is recorded only when the stream ends normally. A stream that throws leaves the
        // client's totals unchanged.
        footer.estimatedCost = record(footer.promptTokens, footer.completionTokens);
        // Unlike the client-wide totals, this usage covers just this streamed call.
        footer.totalUsage = new UsageMetadata();
        footer.totalUsage.add(footer.promptTokens, footer.completionTokens, footer.estimatedCost);
        return footer;
    }

    /** Embeds the texts of the queries in one call; a query with only an image gets an error. */
    public List<SimpleEmbeddingResponseOrError> embed(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws InterruptedException {
        // One result per query, in query order. The text queries share one request.
        List<SimpleEmbeddingResponseOrError> ret = new ArrayList<>();
        JsonArray input = new JsonArray();
        for (EmbeddingQuery q : queries) {
            // Image-only queries are not sent, so the provider's data array lines up with the text
            // queries alone.
            if (q.hasText()) input.add(q.text);
        }
        JsonArray data = null;
        String failure = null;
        // With no text at all, no request is made and nothing is recorded.
        if (!input.isEmpty()) {
            JsonObject body = new JsonObject();
            body.addProperty("model", model);
            body.add("input", input);
            if (settings != null && settings.dimensions != null) body.addProperty("dimensions", settings.dimensions);
            try {
                JsonObject answer = post("/embeddings", body);
                data = answer.getAsJsonArray("data");
                JsonObject usage = answer.has("usage") ? answer.getAsJsonObject("usage") : null;
                // Embedding calls produce no completion tokens, so only prompt tokens are costed.
                record(intOrNull(usage, "prompt_tokens"), 0);
            } catch (IOException e) {
                failure = StringUtils.defaultString(e.getMessage(), "Cannot reach LLM provider at " + baseURL + ": " + e);
            }
        }
        // i walks the provider's data alongside the text queries. For example queries A,
        // image-only, B give A = data[0], an error for the image, and B = data[1].
        int i = 0;
        for (EmbeddingQuery q : queries) {
            SimpleEmbeddingResponseOrError r = new SimpleEmbeddingResponseOrError();
            if (!q.hasText()) {
                r.errorMessage = "Image embeddings are not supported by this provider";
            } else if (failure != null) {
                r.errorMessage = failure;
                i++;
            } else {
                // Results are matched by position in the response, not by any index field the
                // provider may send.
                JsonObject item = data.get(i++).getAsJsonObject();
                r.ok = true;
                r.embedding = JSON.gson().fromJson(item.get("embedding"), double[].class);
            }
            ret.add(r);
        }
        return ret;
    }

    /** Ranks the documents of one query by relevance, best first. */
    public SingleRerankingResponseOrError rerank(SingleRerankingQuery query, RerankingSettings settings) throws InterruptedException {
        // Documents are sent in query order, which is the order RankedDocument.index refers to.
        SingleRerankingResponseOrError r = new SingleRerankingResponseOrError();
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("query", query.query);
        JsonArray docs = new JsonArray();
        query.documents.forEach(d -> docs.add(d.text));
        body.add("documents", docs);
        if (settings != null && settings.topN != null) body.addProperty("top_n", settings.topN);
        try {
            JsonObject answer = post("/rerank", body);
            JsonObject usage = answer.has("usage") ? answer.getAsJsonObject("usage") : null;
            // Only prompt tokens are costed, and the query counts even when the answer has no
            // usage.
            record(intOrNull(usage, "prompt_tokens"), 0);
            r.documents = new ArrayList<>();
            for (JsonElement e : answer.getAsJsonArray("results")) {
                RankedDocument d = new RankedDocument();
                d.index = e.getAsJsonObject().get("index").getAsInt();
                d.relevanceScore = e.getAsJsonObject().get("relevance_score").getAsDouble();
                r.documents.add(d);
            }
            r.ok = true;
        } catch (IOException e) {
            // Provider errors keep their own message. A null message is replaced by one naming the
            // provider URL.
            r.errorMessage = StringUtils.defaultString(e.getMessage(), "Cannot reach LLM provider at " + baseURL + ": " + e);
        }
        return r;
    }

    /** Generates images from the prompt; fails with an IOException when the provider does. */
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws IOException, InterruptedException {
        // Images are requested as base64 JSON, so each returned image carries its data rather than
        // a URL.
        JsonObject body = new JsonObject();
        body.addProperty("model", model);
        body.addProperty("prompt", query.prompt);
        body.addProperty("n", query.nbImages);
        body.addProperty("response_format", "b64_json");
        // Sent only when both sides are set. For example width 1024 and height 768 give
        // "1024x768", and width alone sends no size.
        if (query.width != null && query.height != null) body.addProperty("size", query.width + "x" + query.height);
        if (query.originalImage != null) body.addProperty("image", query.originalImage);
        JsonObject answer = post("/images/generations", body);
        ImageGenerationResponse ret = new ImageGenerationResponse();
        for (JsonElement e : answer.getAsJsonArray("data")) {
            ImageGenerationImage img = new ImageGenerationImage();
            img.data = stringOrNull(e.getAsJsonObject(), "b64_json");
            ret.images.add(img);
        }
        JsonObject usage = answer.has("usage") ? answer.getAsJsonObject("usage") : null;
        // Image usage uses "input_tokens" and "output_tokens", not the "prompt_tokens" names used
        // by chat.
        ret.promptTokens = intOrNull(usage, "input_tokens");
        ret.completionTokens = intOrNull(usage, "output_tokens");
        ret.estimatedCost = record(ret.promptTokens, ret.completionTokens);
        return ret;
    }

    @Override
    public void close() {
        // Stops the connection threads first, then runs onClose if one was set. Calls still in
        // flight may then fail.
        executor.shutdownNow();
        if (onClose != null) onClose.run();
    }
}
