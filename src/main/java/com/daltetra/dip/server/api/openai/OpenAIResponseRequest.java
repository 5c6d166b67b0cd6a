/*
 * Models a model-request body read from JSON with Gson, where several fields accept either a plain
 * string or a structured list, and small custom deserializers resolve which one. The request's
 * input goes through OpenAIResponseInputParamDeserializer, which turns an array into typed items
 * and any other value into a raw string. Each item is dispatched by its type value through a
 * @PolyJSON mapping, and when type is absent the type is inferred from the fields present. Message
 * content and function-call output are split the same way into a string or a list of content
 * parts, and tool choice maps a string mode or an object to its own subclasses.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.utils.GsonNullableJsonElementTypeAdapterFactory;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class OpenAIResponseRequest {
    public String model;
    /**
     * Resolved by the named deserializer rather than by Gson's reflection, because the declared
     * type is abstract and Gson cannot build it directly.
     */
    @JsonAdapter(OpenAIResponseInputParamDeserializer.class)
    public OpenAIResponseInputParam input;
    public List<String> include;
    @Nullable
    public String instructions;
    @SerializedName("top_logprobs")
    public Integer topLogprobs;
    @SerializedName("max_output_tokens")
    public Integer maxOutputTokens;

    @Nullable public OpenAIResponseTextConfigParam text;
    @Nullable @SerializedName("previous_response_id") public String previousResponseId;
    @Nullable public List<OpenAIResponseInputToolParam> tools;
    @Nullable @SerializedName("tool_choice")
    @JsonAdapter(OpenAIResponseInputToolChoiceParamDeserializer.class)
    public OpenAIResponseInputToolChoiceParam toolChoice;
    @Nullable public Double temperature;
    @SerializedName("top_p")
    public Double topP;

    @Nullable public Boolean stream;
    @Nullable @SerializedName("stream_options")
    public OpenAIResponseStreamOptions streamOptions;
    @Nullable
    public OpenAIResponseInputContentReasoningParam reasoning;

    /**
     * Empty common base, so input can hold either the list form or the raw string form.
     */
    public static abstract class OpenAIResponseInputParam {}

    public static class OpenAIResponseInputListParam extends OpenAIResponseInputParam {
        public List<OpenAIResponseObjectInputParam> input;
    }

    public static class OpenAIResponseRequestRawStr extends OpenAIResponseInputParam {
        public String input;

        public OpenAIResponseRequestRawStr(String input) {
            this.input = input;
        }
    }

    public static class OpenAIResponseInputParamDeserializer implements JsonDeserializer<OpenAIResponseInputParam> {
        /**
         * An array yields a list of items decoded in order. Anything else is read through
         * getAsString, so "hi" becomes a raw string and the number 3 becomes "3", while an object
         * is rejected by Gson's getAsString with an exception.
         */
        @Override
        public OpenAIResponseInputParam deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputListParam openAIResponseInputListParam = new OpenAIResponseInputListParam();
                JsonArray inputArray = jsonElement.getAsJsonArray();
                // Presized to the array length, since exactly one item is added per array element.
                openAIResponseInputListParam.input = new ArrayList<>(inputArray.size());
                for (JsonElement inputElement : inputArray) {
                    openAIResponseInputListParam.input.add(deserializeOpenAIResponseObjectInputParam(inputElement, jsonDeserializationContext));
                }
                return openAIResponseInputListParam;
            }
            String input = jsonElement.getAsString();
            return new OpenAIResponseRequestRawStr(input);
        }

        /**
         * Each element must be an object, so a string element such as "hi" throws a
         * JsonParseException that names the element. A non-null type goes straight to the
         * polymorphic mapping, and a missing or JSON-null type falls back to inference.
         */
        private static OpenAIResponseObjectInputParam deserializeOpenAIResponseObjectInputParam(JsonElement jsonElement, JsonDeserializationContext jsonDeserializationContext){
            if (!jsonElement.isJsonObject()) {
                throw new JsonParseException("Expected object item in input array but got: " + jsonElement);
            }
            JsonObject object = jsonElement.getAsJsonObject();
            JsonElement typeElement = object.get("type");
            if (typeElement == null || typeElement.isJsonNull()) {
                return deserializeOpenAIResponseObjectInputParamWithoutType(jsonElement, object, jsonDeserializationContext);
            }
            return jsonDeserializationContext.deserialize(jsonElement, OpenAIResponseObjectInputParam.class);
        }

        /**
         * The checks run in a fixed order and the first match wins, so the order settles
         * overlapping cases; for example, {"call_id":"c1","output":"ok","name":"f"} becomes
         * function_call_output, not function_call.
         */
        private static OpenAIResponseObjectInputParam deserializeOpenAIResponseObjectInputParamWithoutType(JsonElement jsonElement, JsonObject object, JsonDeserializationContext jsonDeserializationContext) {
            // No "type" discriminator: infer the input item kind from the fields present
            if (object.has("output") && object.has("call_id")) {
                return deserializeWithInferredType(object, "function_call_output", jsonDeserializationContext);
            }
            // A call_id alone is not enough: {"call_id":"c1"} falls through the later checks and,
            // lacking role or content, reaches the throw.
            if (object.has("call_id") && (object.has("name") || object.has("arguments"))) {
                return deserializeWithInferredType(object, "function_call", jsonDeserializationContext);
            }
            // Checked before message, so an item carrying both summary and content is treated as
            // reasoning.
            if (object.has("encrypted_content") || object.has("summary")) {
                return deserializeWithInferredType(object, "reasoning", jsonDeserializationContext);
            }
            // The broadest test is placed last so the more specific kinds above are tried first;
            // {"role":"user","content":"hi"} becomes a message.
            if (object.has("role") || object.has("content")) {
                return deserializeWithInferredType(object, "message", jsonDeserializationContext);
            }
            // The message lists the keys that were present, to show why no rule matched.
            throw new JsonParseException("Missing field 'type' and unable to infer input item kind from fields: " + object.keySet());
        }

        private static OpenAIResponseObjectInputParam deserializeWithInferredType(JsonObject source, String inferredType, JsonDeserializationContext jsonDeserializationContext) {
            // Working on a deep copy means the added type property goes into a new tree, and the
            // element in the caller's array keeps only its original fields.
            JsonObject withType = source.deepCopy();
            withType.addProperty("type", inferredType);
            // Deserializing as the abstract base lets the @PolyJSON mapping choose the subclass
            // from the type value just added.
            return jsonDeserializationContext.deserialize(withType, OpenAIResponseObjectInputParam.class);
        }
    }

    /**
     * Pairs each item type value with its subclass; the four values here are the same four strings
     * that inference can add.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseInputRequestMessage.class, type = "message"),
            @Mapping(value = OpenAIResponseInputFunctionCallOutput.class, type = "function_call_output"),
            @Mapping(value = OpenAIResponseInputFunctionCall.class, type = "function_call"),
            @Mapping(value = OpenAIResponseInputReasoningItem.class, type = "reasoning"),
    })
    public static abstract class OpenAIResponseObjectInputParam {
    }

    /**
     * A function call item; arguments is kept as an unparsed string.
     */
    public static class OpenAIResponseInputFunctionCall extends OpenAIResponseObjectInputParam {
        @SerializedName("call_id")
        public String callId;
        public String name;
        public String arguments;
        public String id;
        public String status;
    }

    /**
     * Reasoning item; summary and content are separate lists of text parts, and encrypted_content
     * is held as an opaque string.
     */
    public static class OpenAIResponseInputReasoningItem extends OpenAIResponseObjectInputParam {
        public String id;
        public List<OpenAIResponseInputReasoningItemContent> content;
        public List<OpenAIResponseInputReasoningItemSummary> summary;
        @SerializedName("encrypted_content")
        public String encryptedContent;
        public String status;
    }

    /**
     * type is a final field with a fixed value, so every summary part carries "summary_text" when
     * serialized.
     */
    public static class OpenAIResponseInputReasoningItemSummary {
        public String text;
        public final String type = "summary_text";
    }

    /**
     * Same pattern as the summary part, with the fixed value "reasoning_text".
     */
    public static class OpenAIResponseInputReasoningItemContent {
        public String text;
        public final String type = "reasoning_text";
    }

    /**
     * content takes either a string or a list of content parts, resolved by its own deserializer.
     */
    public static class OpenAIResponseInputRequestMessage extends OpenAIResponseObjectInputParam {
        @JsonAdapter(OpenAIResponseInputContentParamDeserializer.class)
        public OpenAIResponseInputContentParam content;
        public String role;
        public String status;
    }

    public static class OpenAIResponseInputFunctionCallOutput extends OpenAIResponseObjectInputParam {
        @SerializedName("call_id")
        public String callId;
        /**
         * output has the same string-or-list shape as message content, with its own deserializer
         * and result types.
         */
        @JsonAdapter(OpenAIResponseInputFunctionCallContentOutputDeserializer.class)
        public OpenAIResponseInputFunctionCallContentOutput output;
        public String status;
        public String id;
    }

    public static abstract class OpenAIResponseInputFunctionCallContentOutput {
    }

    public static class OpenAIResponseInputFunctionCallContentOutputDeserializer implements JsonDeserializer<OpenAIResponseInputFunctionCallContentOutput> {
        /**
         * An array is decoded as a list of content parts. The anonymous TypeToken subclass keeps
         * the List element type, which a plain class literal would lose.
         */
        @Override
        public OpenAIResponseInputFunctionCallContentOutput deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputFunctionCallOutputListParam listParam = new OpenAIResponseInputFunctionCallOutputListParam();
                listParam.content = jsonDeserializationContext.deserialize(jsonElement, new TypeToken<List<OpenAIResponseInputContentObjectParam>>(){}.getType());
                return listParam;
            }
            // Any non-array value is read through getAsString, with the same rules as for the
            // request input.
            String str = jsonElement.getAsString();
            return new OpenAIResponseInputFunctionCallOutputRawStr(str);
        }
    }

    public static class OpenAIResponseInputFunctionCallOutputRawStr extends OpenAIResponseInputFunctionCallContentOutput {
        public String content;

        public OpenAIResponseInputFunctionCallOutputRawStr(String str) {
            this.content = str;
        }
    }

    public static class OpenAIResponseInputFunctionCallOutputListParam extends OpenAIResponseInputFunctionCallContentOutput {
        public List<OpenAIResponseInputContentObjectParam> content;
    }

    /**
     * Base of message content; the content-part classes also extend it through
     * OpenAIResponseInputContentObjectParam.
     */
    public static abstract class OpenAIResponseInputContentParam {}

    public static class OpenAIResponseInputContentRawStrParam extends OpenAIResponseInputContentParam {
        public String content;

        public OpenAIResponseInputContentRawStrParam(String content) {
            this.content = content;
        }
    }

    public static class OpenAIResponseInputContentListParam extends OpenAIResponseInputContentParam {
        public List<OpenAIResponseInputContentObjectParam> content;
    }

    public static class OpenAIResponseInputContentParamDeserializer implements JsonDeserializer<OpenAIResponseInputContentParam> {
        /**
         * Mirrors the function-call output deserializer: an array becomes a list of parts, and
         * anything else becomes a raw string.
         */
        @Override
        public OpenAIResponseInputContentParam deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonArray()) {
                OpenAIResponseInputContentListParam openAIResponseObjectInputListParam = new OpenAIResponseInputContentListParam();
                openAIResponseObjectInputListParam.content = jsonDeserializationContext.deserialize(jsonElement, new TypeToken<List<OpenAIResponseInputContentObjectParam>>(){}.getType());
                return openAIResponseObjectInputListParam;
            }
            String content = jsonElement.getAsString();
            return new OpenAIResponseInputContentRawStrParam(content);
        }
    }

    /**
     * Content parts in a list go through this mapping, whether they sit in a message or in a
     * function-call output.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseInputContentTextParam.class, type = "input_text"),
            @Mapping(value = OpenAIResponseInputContentImageParam.class, type = "input_image"),
            @Mapping(value = OpenAIResponseInputContentFileParam.class, type = "input_file"),
            @Mapping(value = OpenAIResponseInputContentOutputTextParam.class, type = "output_text"),
    })
    public static abstract class OpenAIResponseInputContentObjectParam extends OpenAIResponseInputContentParam {}

    public static class OpenAIResponseInputContentTextParam extends OpenAIResponseInputContentObjectParam {
        public String text;
    }

    public static class OpenAIResponseInputContentOutputTextParam extends OpenAIResponseInputContentObjectParam {
        public String text;
    }

    /**
     * File part; its fields are optional strings, and none of them is checked or required here.
     */
    public static class OpenAIResponseInputContentFileParam extends OpenAIResponseInputContentObjectParam {
        @SerializedName("file_data")
        public String fileData;
        @SerializedName("file_id")
        public String fileID;
        @SerializedName("file_url")
        public String fileURL;
        public String filename;
    }

    /**
     * Image part; every field is a plain string and is held as given.
     */
    public static class OpenAIResponseInputContentImageParam extends OpenAIResponseInputContentObjectParam {
        public String input;
        public String detail;
        @SerializedName("file_id")
        public String fileID;
        @SerializedName("image_url")
        public String imageURL;
    }

    /**
     * Maps the tool type value to its subclass. The web_search class has no fields, so Gson drops
     * any other keys of such a tool by default.
     */
    @PolyJSON({
            @Mapping(value = OpenAIResponseInputFunctionToolParam.class, type = "function"),
            @Mapping(value = OpenAIResponseInputCustomToolParam.class, type = "custom"),
            @Mapping(value = OpenAIResponseInputWebSearchToolParam.class, type = "web_search"),
    })
    public static abstract class OpenAIResponseInputToolParam {}

    public static class OpenAIResponseInputFunctionToolParam extends OpenAIResponseInputToolParam {
        public String name;
        /**
         * parameters is kept as a raw JSON tree rather than mapped to Java types.
         */
        @Nullable
        @JsonAdapter(GsonNullableJsonElementTypeAdapterFactory.class)
        public JsonObject parameters;
        /**
         * Stays true when the JSON omits strict, because Gson builds this class through its no-arg
         * constructor, which runs the initializer.
         */
        public boolean strict = true;
        @Nullable
        public String description;
    }

    public static class OpenAIResponseInputCustomToolParam extends OpenAIResponseInputToolParam {
        public String name;
        @Nullable
        public String description;
        /**
         * The format is itself polymorphic, chosen by its own type value.
         */
        public CustomToolInputFormat format;
    }

    public static class OpenAIResponseInputWebSearchToolParam extends OpenAIResponseInputToolParam {}

    @PolyJSON({
            @Mapping(value = CustomToolInputTextFormat.class, type = "text"),
            @Mapping(value = CustomToolInputGrammarFormat.class, type = "grammar"),
    })
    public static abstract class CustomToolInputFormat {
    }

    public static class CustomToolInputTextFormat extends CustomToolInputFormat {
    }

    /**
     * syntax and definition are held as plain strings and are not parsed here.
     */
    public static class CustomToolInputGrammarFormat extends CustomToolInputFormat {
        public String syntax;
        public String definition;
    }

    public static class OpenAIResponseInputToolChoiceParamDeserializer implements JsonDeserializer<OpenAIResponseInputToolChoiceParam> {
        /**
         * An object goes to the object form, whose only mapped kind is function. A string is
         * matched exactly, so "auto" yields the auto choice, while "Auto" or "any" throws a
         * JsonParseException.
         */
        @Override
        public OpenAIResponseInputToolChoiceParam deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            if (jsonElement.isJsonObject()) {
                return jsonDeserializationContext.deserialize(jsonElement, OpenAIResponseInputObjectToolChoiceParam.class);
            }
            String toolChoiceMode = jsonElement.getAsString();
            switch (toolChoiceMode) {
                case "auto":
                    return new OpenAIChatResponseInputAutoToolChoice();
                case "required":
                    return new OpenAIChatResponseInputRequiredToolChoice();
                case "none":
                    return new OpenAIChatResponseInputNoneToolChoice();
                default:
                    throw new JsonParseException("Unknown tool choice: " + toolChoiceMode);
            }
        }
    }

    /**
     * The string modes map to empty subclasses, so the class alone carries the choice.
     */
    public static abstract class OpenAIResponseInputToolChoiceParam {
    }

    public static class OpenAIChatResponseInputAutoToolChoice extends OpenAIResponseInputToolChoiceParam {
        public OpenAIChatResponseInputAutoToolChoice() {
        }
    }

    public static class OpenAIChatResponseInputNoneToolChoice extends OpenAIResponseInputToolChoiceParam {}

    public static class OpenAIChatResponseInputRequiredToolChoice extends OpenAIResponseInputToolChoiceParam {}

    /**
     * Only the function kind is mapped, and it carries the function name.
     */
    @PolyJSON(@Mapping(value = OpenAIResponseInputFunctionToolChoice.class, type = "function"))
    public static abstract class OpenAIResponseInputObjectToolChoiceParam extends OpenAIResponseInputToolChoiceParam {
    }

    public static class OpenAIResponseInputFunctionToolChoice extends OpenAIResponseInputObjectToolChoiceParam {
        public String name;
    }

    /**
     * effort and summary are plain strings, and no set of allowed values is enforced here.
     */
    public static class OpenAIResponseInputContentReasoningParam {
        public String effort;
        public String summary;
    }

    /**
     * Output text settings: a polymorphic format plus an optional verbosity string.
     */
    public static class OpenAIResponseTextConfigParam {
        public OpenAIResponseFormatTextConfigParam format;
        @Nullable
        public String verbosity;
    }

    /**
     * Maps the format type value to its subclass; the text and json_object variants carry no
     * fields.
     */
    @PolyJSON({
        @Mapping(value = OpenAIResponseFormatText.class, type = "text"),
        @Mapping(value = OpenAIResponseFormatTextJSONSchemaConfigParam.class, type = "json_schema"),
        @Mapping(value = OpenAIResponseFormatJSONObject.class, type = "json_object"),
    })
    public static abstract class OpenAIResponseFormatTextConfigParam {
    }

    public static class OpenAIResponseFormatText extends OpenAIResponseFormatTextConfigParam {}

    /**
     * schema is kept as a raw JSON tree, and strict stays null when omitted.
     */
    public static class OpenAIResponseFormatTextJSONSchemaConfigParam extends OpenAIResponseFormatTextConfigParam {
        public String name;
        public JsonObject schema;
        @Nullable
        public Boolean strict;
        @Nullable
        public String description;
    }

    public static class OpenAIResponseFormatJSONObject extends OpenAIResponseFormatTextConfigParam {
    }

    /**
     * Holds one optional Boolean flag, which stays null when the key is absent.
     */
    public static class OpenAIResponseStreamOptions {
        @SerializedName("include_obfuscation")
        public Boolean includeObfuscation;
    }
}
