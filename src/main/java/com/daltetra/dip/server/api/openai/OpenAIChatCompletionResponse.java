/*
 * Gson data model of OpenAI-style chat completion output. It covers a full response whose choices
 * hold messages, a streaming chunk whose choices hold deltas, token usage, an error slot, and
 * per-token log probabilities. Tool calls inside messages and deltas are polymorphic through a
 * @PolyJSON mapping.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class OpenAIChatCompletionResponse {
    public List<OpenAIChatCompletionChoice> choices;
    public Long created;
    public String model;
    /**
     * Final with an initializer, so every full response reports this fixed object value. The chunk
     * class instead leaves object settable.
     */
    public final String object = "chat.completion";
    public OpenAIChatCompletionUsage usage;
    public OpenAIChatCompletionError error;

    public static class OpenAIChatCompletionChunkResponse {
        public String id;
        public List<OpenAIChatCompletionChunkResponseChoice> choices;
        public Long created;
        public String model;
        public String object;
        public @Nullable OpenAIChatCompletionUsage usage;
        public @Nullable OpenAIChatCompletionError error;
    }
    public static class OpenAIChatCompletionChoice {
        @SerializedName("finish_reason") public String finishReason;
        /**
         * A primitive int, so it defaults to 0 when unset.
         */
        public int index;
        public OpenAIChatCompletionMessage message;
        public @Nullable OpenAIChatLogProbs logprobs;
    }
    public static class OpenAIChatCompletionChunkResponseChoice {
        @SerializedName("finish_reason") public String finishReason;
        public int index;
        public OpenAIChatCompletionChunkDelta delta;
        public @Nullable OpenAIChatLogProbs logprobs;
    }
    public static class OpenAIChatCompletionMessage {
        public @Nullable String content;
        public String role;
        /**
         * Polymorphic list; only "function" tool calls are mapped.
         */
        @SerializedName("tool_calls") public @Nullable List<OpenAIChatCompletionAbstractToolCall> toolCalls;
        public @Nullable String refusal;
    }
    @PolyJSON({
        @Mapping(value = OpenAIChatCompletionFunctionToolCall.class, type = "function")
    })
    public static abstract class OpenAIChatCompletionAbstractToolCall {
        public String id;
        // Boxed, so it can be left null when a call has no position to report.
        public Integer index;
    }
    public static class OpenAIChatCompletionFunctionToolCall extends OpenAIChatCompletionAbstractToolCall {
        public OpenAIChatCompletionFunctionToolCallInfo function;
    }
    public static class OpenAIChatCompletionFunctionToolCallInfo {
        public String name;
        public String arguments;
    }
    /**
     * Same shape as the message, but used for the partial content carried by one streamed chunk.
     */
    public static class OpenAIChatCompletionChunkDelta {
        public String content;
        public String role;
        @SerializedName("tool_calls") public @Nullable List<OpenAIChatCompletionAbstractToolCall> toolCalls;
        public @Nullable String refusal;
    }
    public static class OpenAIChatLogProbs {
        public List<OpenAIChatLogProbContent> content;
    }
    public static class OpenAIChatLogProbContent {
        public String token;
        public double logprob;
        /**
         * The UTF-8 bytes of the token, serialised as a JSON array of numbers from 0 to 255; null when not provided.
         */
        public @Nullable int[] bytes;
        /**
         * Starts as an empty list, so it holds no entries rather than null until alternatives are
         * added.
         */
        @SerializedName("top_logprobs") public List<OpenAIChatTopLogProb> topLogprobs = new ArrayList<>();
    }
    public static class OpenAIChatTopLogProb {
        public String token;
        public double logprob;
        /**
         * Same encoding as bytes on OpenAIChatLogProbContent.
         */
        public @Nullable int[] bytes;
    }
    public static class OpenAIChatCompletionUsage {
        @SerializedName("completion_tokens") public Integer completionTokens;
        @SerializedName("prompt_tokens") public Integer promptTokens;
        /**
         * Boxed counts, so they can remain null when usage was not computed.
         */
        @SerializedName("total_tokens")public Integer totalTokens;
    }
    public static class OpenAIChatCompletionError {
        public String message;
    }
}
