/*
 * Gson data model of an OpenAI-style chat completion request body. Polymorphic members carry
 * @PolyJSON mappings that pick a subclass from a discriminator name; messages use their "role"
 * property for this. Two custom deserializers handle fields that may arrive either as a plain
 * string or as structured JSON: tool_choice and message content. @SerializedName maps snake_case
 * JSON keys onto camelCase fields. Fields marked @Nullable are optional in the request.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class OpenAIChatCompletionRequest {
    public static class OpenAIChatCompletionRequestToolChoiceDeserializer implements JsonDeserializer<OpenAIChatCompletionRequestToolChoice> {

        @Override
        public OpenAIChatCompletionRequestToolChoice deserialize(
            JsonElement jsonElement,
            Type type,
            JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonObject()) {
                return jsonDeserializationContext.deserialize(jsonElement, OpenAIChatCompletionRequestObjectToolChoice.class);
            }
            // Example: "required" yields a RequiredToolChoice, while "any" fails with
            // JsonParseException "Unknown tool choice: any".
            final String toolChoiceMode = jsonElement.getAsString();
            switch (toolChoiceMode) {
                case "auto":
                    return new OpenAIChatCompletionRequestAutoToolChoice();
                case "required":
                    return new OpenAIChatCompletionRequestRequiredToolChoice();
                case "none":
                    return new OpenAIChatCompletionRequestNoneToolChoice();
                default:
                    throw new JsonParseException("Unknown tool choice: " + toolChoiceMode);
            }
        }
    }

    /**
     * Base of all tool_choice values; the three string modes carry no data, so their meaning lies
     * only in their class.
     */
    public static abstract class OpenAIChatCompletionRequestToolChoice {}

    public static class OpenAIChatCompletionRequestAutoToolChoice extends OpenAIChatCompletionRequestToolChoice {}
    public static class OpenAIChatCompletionRequestNoneToolChoice extends OpenAIChatCompletionRequestToolChoice {}
    public static class OpenAIChatCompletionRequestRequiredToolChoice extends OpenAIChatCompletionRequestToolChoice {}
    /**
     * Object form of tool_choice; only "function" is mapped, and it carries the name of the
     * function to select.
     */
    @PolyJSON({
        @Mapping(value = OpenAIChatCompletionRequestFunctionToolChoice.class, type = "function"),
    })
    public static abstract class OpenAIChatCompletionRequestObjectToolChoice extends OpenAIChatCompletionRequestToolChoice {
    }
    public static class OpenAIChatCompletionRequestFunctionToolChoice extends OpenAIChatCompletionRequestObjectToolChoice {
        public OpenAIChatCompletionRequestFunctionToolChoiceDesc function;
    }
    public static class OpenAIChatCompletionRequestFunctionToolChoiceDesc {
        public String name;
    }

    /**
     * Element type of the tools list; only function tools are mapped.
     */
    @PolyJSON({
        @Mapping(value = OpenAIChatCompletionRequestFunctionTool.class, type = "function")
    })
    public static abstract class OpenAIChatCompletionRequestAbstractTool {
    }
    public static class OpenAIChatCompletionRequestFunctionTool extends OpenAIChatCompletionRequestAbstractTool {
        public OpenAIChatCompletionRequestFunctionToolDesc function;
    }
    public static class OpenAIChatCompletionRequestFunctionToolDesc {
        public String name;
        @Nullable public String description;
        /**
         * The parameters schema stays a raw JsonObject rather than being bound to a class.
         */
        @Nullable @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class) public JsonObject parameters;
    }

    /**
     * response_format variants: text and json_object carry no fields, and json_schema carries its
     * schema data.
     */
    @PolyJSON({
        @Mapping(type = "text", value = OpenAIChatCompletionRequestFormatText.class),
        @Mapping(type = "json_object", value = OpenAIChatCompletionRequestFormatJsonObject.class),
        @Mapping(type = "json_schema", value = OpenAIChatCompletionRequestFormatJsonSchema.class),
    })
    public static abstract class OpenAIChatCompletionRequestFormat {
    }
    public static class OpenAIChatCompletionRequestFormatText extends OpenAIChatCompletionRequestFormat {
    }
    public static class OpenAIChatCompletionRequestFormatJsonObject extends OpenAIChatCompletionRequestFormat {
    }
    public static class OpenAIChatCompletionRequestFormatJsonSchema extends OpenAIChatCompletionRequestFormat {
        /**
         * The initializer gives an instance built in code an empty SchemaData rather than null.
         */
        @SerializedName("json_schema") public SchemaData jsonSchema = new SchemaData();
        public static class SchemaData {
            public @Nullable String description;
            public String name;
            /**
             * Kept as raw JSON so any schema shape passes through unchanged.
             */
            public JsonObject schema;
            public @Nullable Boolean strict;
        }
    }
    /**
     * Messages are discriminated by their role value, for example {"role":"tool", ...} becomes a
     * ToolMessage.
     */
    @PolyJSON(
        typeProperty = "role",
        value = {
            @Mapping(value = OpenAIChatCompletionRequestUserMessage.class, type = "user"),
            @Mapping(value = OpenAIChatCompletionRequestSystemMessage.class, type = "system"),
            @Mapping(value = OpenAIChatCompletionRequestToolMessage.class, type = "tool"),
            @Mapping(value = OpenAIChatCompletionRequestAssistantMessage.class, type = "assistant"),
            @Mapping(value = OpenAIChatCompletionRequestDeveloperMessage.class, type = "developer")
        })
    public static abstract class OpenAIChatCompletionRequestMessage {
    }
    /**
     * The content fields of all five message classes route through the content deserializer, so
     * each accepts either a string or an array of parts.
     */
    public static class OpenAIChatCompletionRequestUserMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class) public OpenAIChatCompletionRequestMessageContent content;
    }
    public static class OpenAIChatCompletionRequestDeveloperMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class) public OpenAIChatCompletionRequestMessageContent content;

    }
    public static class OpenAIChatCompletionRequestSystemMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class) public OpenAIChatCompletionRequestMessageContent content;
    }
    public static class OpenAIChatCompletionRequestToolMessage extends OpenAIChatCompletionRequestMessage {
        @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class) public OpenAIChatCompletionRequestMessageContent content;
        @SerializedName("tool_call_id") public String toolCallId;
    }
    public static class OpenAIChatCompletionRequestAssistantMessage extends OpenAIChatCompletionRequestMessage {
        @Nullable @JsonAdapter(OpenAIChatCompletionRequestMessageContentDeserializer.class) public OpenAIChatCompletionRequestMessageContent content;
        /**
         * Tool calls previously returned by the assistant are echoed back in later requests
         * through this list.
         */
        @SerializedName("tool_calls") public @Nullable List<OpenAIChatCompletionRequestToolCall> toolCalls;
    }

    /**
     * Exactly one of text and parts is set on each result. Arrays become parts and anything else
     * is read as a string. Example: "hi" gives text "hi" with parts null, while
     * [{"type":"text","text":"hi"}] gives one part with text null.
     */
    public static class OpenAIChatCompletionRequestMessageContentDeserializer  implements JsonDeserializer<OpenAIChatCompletionRequestMessageContent> {
        @Override
        public OpenAIChatCompletionRequestMessageContent deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            final OpenAIChatCompletionRequestMessageContent content = new OpenAIChatCompletionRequestMessageContent();
            if (jsonElement.isJsonArray()) {
                content.parts = jsonDeserializationContext.deserialize(
                    jsonElement,
                    new TypeToken<List<OpenAIChatCompletionMessageContentPart>>() {}.getType()
                );
            } else {
                content.text = jsonElement.getAsString();
            }
            return content;
        }
    }

    /**
     * Holds whichever of the two content forms was received; the other field stays null.
     */
    public static class OpenAIChatCompletionRequestMessageContent {
        public String text;
        public List<OpenAIChatCompletionMessageContentPart> parts;
    }

    /**
     * Parts are not polymorphic: type is a plain string, and text and imageUrl are both optional
     * fields on this one class.
     */
    public static class OpenAIChatCompletionMessageContentPart {
        public String type;
        public @Nullable String text;
        @SerializedName("image_url") public @Nullable ImageUrl imageUrl;
    }

    public static class ImageUrl {
        public String url;
    }
    /**
     * Only "function" tool calls are mapped; id is shared by every tool call subclass.
     */
    @PolyJSON({
        @Mapping(value = OpenAIChatCompletionRequestFunctionToolCall.class, type = "function")
    })
    public static abstract class OpenAIChatCompletionRequestToolCall {
        public String id;
    }
    public static class OpenAIChatCompletionRequestFunctionToolCall extends OpenAIChatCompletionRequestToolCall {
        public OpenAIChatCompletionRequestFunctionToolCallInfo function;
    }
    public static class OpenAIChatCompletionRequestFunctionToolCallInfo {
        public String name;
        /**
         * Arguments stay an unparsed string, exactly as sent.
         */
        public String arguments;
    }

    public static class OpenAIChatCompletionRequestStreamOptions {
        public @Nullable Boolean include_usage;
    }

    public String model;
    public List<OpenAIChatCompletionRequestMessage> messages;
    @Nullable
    @SerializedName("frequency_penalty")
    public Double frequencyPenalty;
    /**
     * JSON object keys are strings; Gson converts them to the Integer keys of this map.
     */
    @Nullable @SerializedName("logit_bias") public Map<Integer, Double> logitBias;
    @Nullable public Boolean logprobs;
    @Nullable @SerializedName("top_logprobs") public Integer topLogprobs;
    @Nullable @SerializedName("max_tokens") public Integer maxTokens;
    @Nullable @SerializedName("presence_penalty") public Double presencePenalty;
    @Nullable public List<String> stop;
    @Nullable public Double temperature;
    @Nullable @SerializedName("top_p")public Double topP;
    @Nullable @SerializedName("response_format")public OpenAIChatCompletionRequestFormat responseFormat;
    @Nullable public List<OpenAIChatCompletionRequestAbstractTool> tools;
    /**
     * The custom adapter lets this field accept both the string modes and the object form.
     */
    @Nullable @SerializedName("tool_choice") @JsonAdapter(OpenAIChatCompletionRequestToolChoiceDeserializer.class)
    public OpenAIChatCompletionRequestToolChoice toolChoice;
    @Nullable public Boolean stream;
    @Nullable public OpenAIChatCompletionRequestStreamOptions stream_options;
    @Nullable public Integer n;
    @Nullable @SerializedName("reasoning_effort") public String reasoningEffort;

}
