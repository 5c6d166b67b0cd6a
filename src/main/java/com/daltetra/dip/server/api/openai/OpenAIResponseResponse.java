/*
 * Models the JSON of a Responses-style API reply as plain public-field classes for Gson: the full
 * response object and the events of a streamed reply. Four abstract bases (stream event, output
 * item, message content and tool) each carry a @PolyJSON list that pairs a type string with a
 * subclass. Data nests: a response holds output items and tools, a message item holds content
 * parts, and the created, in-progress and completed events each embed a whole response again.
 * There are no methods, so all state is public fields whose JSON keys come from @SerializedName
 * where given and otherwise from the Java names.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every field of the top-level object is a reference type, so under Gson's reflective binding a
 * key missing from the JSON leaves its field null, not zero or an empty list.
 */
public class OpenAIResponseResponse {
    public String id;

    public String model;

    public OpenAIResponseError error;
    public OpenAIResponseUsage usage;
    /**
     * createdAt is a boxed Long, so an absent timestamp stays null instead of reading as 0.
     */
    @SerializedName("created_at")
    public Long createdAt;
    public List<OpenAIResponseOutput> output;
    @SerializedName("incomplete_details")
    public OpenAIIncompleteDetails incompleteDetails;

    public List<OpenAIResponseTool> tools;

    /**
     * Each mapping ties one type string to one event subclass; the base class declares no type
     * field of its own, so the parsed object's class is the only record of which event arrived.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseCreatedStreamEvent.class, type = "response.created"),
            @Mapping(value = OpenAIResponseInProgressStreamEvent.class, type = "response.in_progress"),
            @Mapping(value = OpenAIResponseContentPartAdded.class, type = "response.content_part.added"),
            @Mapping(value = OpenAIResponseContentPartDone.class, type = "response.content_part.done"),
            @Mapping(value = OpenAIResponseTextDeltaStreamEvent.class, type = "response.output_text.delta"),
            @Mapping(value = OpenAIResponseTextDoneEvent.class, type = "response.output_text.done"),
            @Mapping(value = OpenAIResponseCompletedStreamEvent.class, type = "response.completed"),
            @Mapping(value = OpenAIResponseRefusalDeltaEvent.class, type = "response.refusal.delta"),
            @Mapping(value = OpenAIResponseRefusalDoneEvent.class, type = "response.refusal.done"),
            @Mapping(value = OpenAIResponseReasoningSummaryPartAddedEvent.class, type = "response.reasoning_summary_part.added"),
            @Mapping(value = OpenAIResponseReasoningSummaryPartDoneEvent.class, type = "response.reasoning_summary_part.done"),
            @Mapping(value = OpenAIResponseReasoningSummaryTextDeltaEvent.class, type = "response.reasoning_summary_text.delta"),
            @Mapping(value = OpenAIResponseReasoningSummaryTextDoneEvent.class, type = "response.reasoning_summary_text.done"),
            @Mapping(value = OpenAIResponseReasoningTextDoneEvent.class, type = "response.reasoning_text.done"),
            @Mapping(value = OpenAIResponseReasoningTextDeltaEvent.class, type = "response.reasoning_text.delta"),
            @Mapping(value = OpenAIResponsesOutputItemAddedEvent.class, type = "response.output_item.added"),
            @Mapping(value = OpenAIResponsesOutputItemDoneEvent.class, type = "response.output_item.done"),
            @Mapping(value = OpenAIResponseFunctionCallArgumentsDeltaEvent.class, type = "response.function_call_arguments.delta"),
            @Mapping(value = OpenAIResponseFunctionCallArgumentsDoneEvent.class, type = "response.function_call_arguments.done"),
    })
    public static abstract class OpenAIResponseStreamEvent {
        // sequence_number is a primitive int, so an event without it parses as 0 and cannot be
        // told apart from a real sequence number of 0.
        public int sequence_number;
    }

    public static class OpenAIResponseCreatedStreamEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseResponse response;
    }

    public static class OpenAIResponseInProgressStreamEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseResponse response;
    }

    /**
     * The added and done content-part events have identical fields; once parsed, only their class,
     * chosen by the mapping's type string, separates them.
     */
    public static class OpenAIResponseContentPartAdded extends OpenAIResponseStreamEvent {
        public int content_index;
        public String item_id;
        public int output_index;
        public OpenAIResponsesContentPart part;
    }

    public static class OpenAIResponseContentPartDone extends OpenAIResponseStreamEvent {
        public int content_index;
        public String item_id;
        public int output_index;
        public OpenAIResponsesContentPart part;
    }

    /**
     * This event carries its payload in delta, while the matching done event below carries text,
     * with the same item_id, output_index and content_index fields.
     */
    public static class OpenAIResponseTextDeltaStreamEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String delta;
        public int output_index;
        public int content_index;
    }

    public static class OpenAIResponseTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String text;
        public int output_index;
        public int content_index;
    }

    public static class OpenAIResponseReasoningSummaryPartAddedEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public OpenAIResponseReasoningSummaryPart part;
    }

    public static class OpenAIResponseReasoningSummaryPartDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public OpenAIResponseReasoningSummaryPart part;
    }

    public static class OpenAIResponseReasoningSummaryTextDeltaEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public String delta;
    }

    public static class OpenAIResponseReasoningSummaryTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public int summary_index;
        public String text;
    }

    /**
     * The Java field is named delta but binds to the JSON key "text", unlike the summary text done
     * event, whose field is named text; this event also has no output_index.
     */
    public static class OpenAIResponseReasoningTextDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        @SerializedName("text")
        public String delta;
    }

    /**
     * This event has output_index and delta only, with no item_id, unlike the reasoning text done
     * event above.
     */
    public static class OpenAIResponseReasoningTextDeltaEvent extends OpenAIResponseStreamEvent {
        public int output_index;
        public String delta;
    }

    public static class OpenAIResponsesOutputItemAddedEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseOutput item;
        public int output_index;
    }

    public static class OpenAIResponsesOutputItemDoneEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseOutput item;
        public int output_index;
    }

    public static class OpenAIResponseFunctionCallArgumentsDeltaEvent extends OpenAIResponseStreamEvent {
        public String delta;
        public String item_id;
        public int output_index;
    }

    /**
     * The done event carries the complete arguments string plus the function name, whereas the
     * delta event carries only a delta.
     */
    public static class OpenAIResponseFunctionCallArgumentsDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public int output_index;
        public String arguments;
        public String name;
    }

    public static abstract class OpenAIResponsesContentPart {
    }

    public static class OpenAIResponsesContentPartText extends OpenAIResponsesContentPart {
        /**
         * Because the initializer is a compile-time constant, Java code reading type sees
         * "output_text" even if reflection writes a different value during parsing.
         */
        public final String type = "output_text";
        public String text;

    }

    public static class OpenAIResponseReasoningSummaryPart {
        public final String type = "summary_text";
        public String text;
    }

    /**
     * Unlike the text events, the index fields here are boxed Integer, so a missing index stays
     * null instead of becoming 0.
     */
    public static class OpenAIResponseRefusalDeltaEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public String delta;
        public Integer output_index;
        public Integer content_index;
    }

    public static class OpenAIResponseRefusalDoneEvent extends OpenAIResponseStreamEvent {
        public String item_id;
        public Integer content_index;
        public Integer output_index;
        public String refusal;
    }

    /**
     * status starts as "completed" on a new instance; a parsed status key can replace it.
     */
    public static class OpenAIResponseCompletedStreamEvent extends OpenAIResponseStreamEvent {
        public OpenAIResponseResponse response;
        public String status = "completed";
    }

    public static class OpenAIResponseError {
        public String code;
        public String message;
    }

    public static class OpenAIIncompleteDetails {
        public String reason;
    }

    /**
     * Boxed counts let a missing count stay null rather than 0; totalTokens is stored as received,
     * so input 10 and output 5 give 15 only if the JSON says 15.
     */
    public static class OpenAIResponseUsage {
        @SerializedName("input_tokens")
        public Integer inputTokens;
        @SerializedName("output_tokens")
        public Integer outputTokens;
        @SerializedName("total_tokens")
        public Integer totalTokens;
    }

    /**
     * The three output item kinds, message, function_call and reasoning, share only the id
     * declared on this base.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseMessage.class, type = "message"),
            @Mapping(value = OpenAIResponseOutputFunctionCall.class, type = "function_call"),
            @Mapping(value = OpenAIResponseOutputReasoning.class, type = "reasoning"),
    })
    public static abstract class OpenAIResponseOutput {
        public String id;
    }

    public static class OpenAIResponseOutputReasoning extends OpenAIResponseOutput {
        public List<OpenAIResponseOutputReasoningSummary> summary;
        public List<OpenAIResponseOutputReasoningContent> content;
        /**
         * encrypted_content is kept as an opaque string and is not interpreted here.
         */
        @SerializedName("encrypted_content")
        public String encryptedContent;
        public String status;
    }

    public static class OpenAIResponseOutputReasoningContent {
        public String text;
    }

    public static class OpenAIResponseOutputReasoningSummary {
        public String text;
    }

    public static class OpenAIResponseMessage extends OpenAIResponseOutput {
        /**
         * role is a compile-time constant, so every message object carries "assistant".
         */
        public final String role = "assistant";
        public String status;
        public List<OpenAIResponseContent> content;
    }

    /**
     * Text and refusal content share no fields; code must check the subclass before reading text
     * or refusal.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseOutputText.class, type = "output_text"),
            @Mapping(value = OpenAIResponseOutputRefusal.class, type = "refusal"),
    })
    public static abstract class OpenAIResponseContent {
    }

    public static class OpenAIResponseOutputText extends OpenAIResponseContent {
        public String text;
        public List<OpenAIResponseLogProb> logprobs;
    }

    public static class OpenAIResponseOutputRefusal extends OpenAIResponseContent {
        public String refusal;
    }

    public static class OpenAIResponseOutputFunctionCall extends OpenAIResponseOutput {
        @SerializedName("call_id")
        public String callId;
        public String name;
        public String status;
        public String arguments;
    }

    /**
     * logprob is a primitive double, so a missing value parses as 0.0; bytes may be null, and
     * topLogprobs starts as an empty list on a new instance.
     */
    public static class OpenAIResponseLogProb {
        public String token;
        public double logprob;
        @Nullable
        public int[] bytes;
        @SerializedName("top_logprobs")
        public List<OpenAIResponseTopLogProb> topLogprobs = new ArrayList<>();
    }

    public static class OpenAIResponseTopLogProb {
        public String token;
        public double logprob;
        @Nullable
        public int[] bytes;
    }

    /**
     * The two tool kinds, function and custom, share only the id declared on this base.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseFunctionTool.class, type = "function"),
            @Mapping(value = OpenAIResponseCustomTool.class, type = "custom"),
    })
    public static abstract class OpenAIResponseTool {
        public String id;
    }

    public static class OpenAIResponseFunctionTool extends OpenAIResponseTool {
        public String name;
        public String description;

        @Nullable
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public String parameters;

        /**
         * strict is a primitive boolean that starts true on a new instance, so it is never null.
         */
        public boolean strict = true;
    }

    public static class OpenAIResponseCustomTool extends OpenAIResponseTool {
        public String name;
        public String description;
        /**
         * The format field uses the custom-tool input format type declared with the request
         * classes, so requests and responses share one class.
         */
        public OpenAIResponseRequest.CustomToolInputFormat format;
    }
}
