/*
 * Translates between OpenAI-style request and response objects and the internal LLMClient and
 * PublicAPILLMController types, in both directions, for the two OpenAI shapes: Chat Completions
 * and Responses. Inbound, convertToCompletionRequest or convertToFullCompletionRequest builds a
 * single SingleCompletionQuery from the messages or input items, and a CompletionSettings from the
 * sampling, format, tool and reasoning fields. Outbound, convertToOpenAIResponse maps exactly one
 * completion result back: refusals become a refusal message, and other errors become an error
 * field. The chunk builders produce the streaming pieces: content deltas, a closing chunk with a
 * finish reason, usage-only chunks and refusal chunks. Every method is static, and the only shared
 * state is the logger and the compiled data-URI pattern.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.api.PublicAPILLMController;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service, but every member is static, so callers can use the class name
 * directly and no instance state exists between calls.
 */
@Service
public class OpenAIAPIConverter {
    /**
     * Used only when a Responses request carries a tool type other than a function tool; such
     * tools are logged here and then dropped.
     */
    private static final DKULogger logger = DKULogger.getLogger(OpenAIAPIConverter.class);
    /**
     * Splits a base64 data URI into group 1, the image MIME type, and group 2, the payload. For
     * example "data:image/png;base64,abc123" gives "image/png" and "abc123". Any string that does
     * not start with "data:image/…;base64," fails to match and is treated as a remote image URL.
     */
    private static final Pattern inlineImageMatcherPattern = Pattern.compile("^data:(image/[^;]+);base64,(.*)$");


    /**
     * Builds a batch-style request holding one query for the Chat Completions shape. The n
     * parameter is checked first: null or 1 passes, 2 or more throws because multiple choices are
     * not produced, and 0 or below throws. For example n=3 throws before any conversion work is
     * done.
     */
    public static PublicAPILLMController.CompletionsRequest convertToCompletionRequest(OpenAIChatCompletionRequest openAIChatCompletionRequest){
        if (openAIChatCompletionRequest.n != null) {
            if (openAIChatCompletionRequest.n > 1) {
                throw new UnsupportedOperationException("Invalid parameter n. Multiple choice generation for the same input message is not supported");
            }else if (openAIChatCompletionRequest.n < 1) {
                throw new UnsupportedOperationException("Invalid parameter n. It should be a positive number");
            }
        }

        PublicAPILLMController.CompletionsRequest completionsRequest = new PublicAPILLMController.CompletionsRequest();
        // The OpenAI "model" string is passed through unchanged as the internal LLM identifier, so
        // callers must send an internal id rather than an OpenAI model name.
        completionsRequest.llmId = openAIChatCompletionRequest.model;
        LLMClient.SingleCompletionQuery completionQuery = convertToSingleCompletionQuery(openAIChatCompletionRequest);
        // Always a one-element list. convertToOpenAIResponse relies on this, because it rejects a
        // CompletionsResponse that holds more than one result.
        completionsRequest.queries = Lists.newArrayList(completionQuery);

        // Settings are copied one field at a time, and a field left null in the request stays null
        // here. Keep this block in step with the matching block in convertToFullCompletionRequest,
        // which repeats it for the streaming path.
        LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        completionSettings.frequencyPenalty = openAIChatCompletionRequest.frequencyPenalty;
        completionSettings.logProbs = openAIChatCompletionRequest.logprobs;
        completionSettings.logitBias = openAIChatCompletionRequest.logitBias;
        completionSettings.maxOutputTokens = openAIChatCompletionRequest.maxTokens;
        completionSettings.presencePenalty = openAIChatCompletionRequest.presencePenalty;
        completionSettings.stopSequences = openAIChatCompletionRequest.stop;
        completionSettings.temperature = openAIChatCompletionRequest.temperature;
        completionSettings.topP = openAIChatCompletionRequest.topP;
        completionSettings.topLogProbs=  openAIChatCompletionRequest.topLogprobs;
        // Response format, tools and tool choice go through the Chat overloads, which differ from
        // the Responses overloads in schema handling and null checks.
        completionSettings.responseFormat = convertToResponseFormat(openAIChatCompletionRequest);
        completionSettings.tools = convertToCompletionRequestTools(openAIChatCompletionRequest);
        completionSettings.toolChoice = convertToCompletionRequestToolChoice(openAIChatCompletionRequest);
        // The match is exact and case-sensitive. "OFF" maps to OFF and "STANDARD" maps to
        // STANDARD. Any other non-empty value, such as "high" or even lowercase "off", becomes
        // CUSTOM with the raw string kept in customReasoningEffort. Null or "" leaves both fields
        // unset.
        if (!StringUtils.isEmpty(openAIChatCompletionRequest.reasoningEffort)){
            if (openAIChatCompletionRequest.reasoningEffort.equals("OFF")){
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.OFF;
            }else if (openAIChatCompletionRequest.reasoningEffort.equals("STANDARD")){
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
            }else{
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.CUSTOM;
                completionSettings.customReasoningEffort = openAIChatCompletionRequest.reasoningEffort;
            }
        }

        completionsRequest.settings = completionSettings;
        return completionsRequest;
    }


    /**
     * Builds a request holding one query for the Responses shape, with fewer settings than the
     * Chat path: there are no penalties, logit bias or stop sequences.
     */
    public static PublicAPILLMController.CompletionsRequest convertToCompletionRequest(OpenAIResponseRequest openAIResponseRequest){
        PublicAPILLMController.CompletionsRequest completionsRequest = new PublicAPILLMController.CompletionsRequest();
        completionsRequest.llmId = openAIResponseRequest.model;

        // The input is converted before previousResponseId is checked, so a malformed input item
        // throws its own error even when previousResponseId is also set.
        LLMClient.SingleCompletionQuery completionQuery = convertToSingleCompletionQuery(openAIResponseRequest);

        // Any non-null previousResponseId is rejected. The conversation has to be sent in full in
        // the input list, because no stored state is looked up.
        if (openAIResponseRequest.previousResponseId != null){
            throw new IllegalArgumentException("Previous response ID is not supported");
        }

        completionsRequest.queries = Lists.newArrayList(completionQuery);

        LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        completionSettings.temperature = openAIResponseRequest.temperature;
        completionSettings.maxOutputTokens = openAIResponseRequest.maxOutputTokens;
        // A missing include list leaves logProbs null (unset). A present list gives true only if
        // it contains exactly "message.output_text.logprobs", and false otherwise. For example
        // include=["reasoning.encrypted_content"] yields false.
        completionSettings.logProbs = openAIResponseRequest.include == null ? null : openAIResponseRequest.include.stream().anyMatch(o -> o.equals("message.output_text.logprobs"));
        completionSettings.topLogProbs = openAIResponseRequest.topLogprobs;
        completionSettings.topP = openAIResponseRequest.topP;
        completionSettings.responseFormat = convertToResponseFormat(openAIResponseRequest);
        // The Pair carries the effort level in first and, only for CUSTOM, the original string in
        // second. Both are null when no reasoning effort was sent.
        final Pair<LLMClient.ReasoningEffort, String> reasoningEffort = convertToReasoningEffort(openAIResponseRequest);
        completionSettings.reasoningEffort = reasoningEffort.first;
        completionSettings.customReasoningEffort = reasoningEffort.second;
        completionSettings.tools = convertToCompletionRequestTools(openAIResponseRequest);
        completionSettings.toolChoice = convertToCompletionRequestToolChoice(openAIResponseRequest);

        completionsRequest.settings = completionSettings;
        return completionsRequest;
    }

    /**
     * Maps the Responses reasoning effort to the internal levels, ignoring case. "Medium" or
     * "standard" gives STANDARD. "off", "none" or "minimal" gives OFF. Anything else gives CUSTOM
     * and keeps the original spelling, so "High" is passed on as "High" and not lowercased.
     */
    private static Pair<LLMClient.ReasoningEffort, String> convertToReasoningEffort(OpenAIResponseRequest openAIResponseRequest) {
        if(openAIResponseRequest.reasoning==null || openAIResponseRequest.reasoning.effort==null){
            return new Pair<>(null,null);
        }

        return switch (openAIResponseRequest.reasoning.effort.toLowerCase()) {
            case "standard", "medium" -> new Pair<>(LLMClient.ReasoningEffort.STANDARD,null);
            case "off", "none", "minimal" -> new Pair<>(LLMClient.ReasoningEffort.OFF,null);
            default -> new Pair<>(LLMClient.ReasoningEffort.CUSTOM,openAIResponseRequest.reasoning.effort);
        };
    }

    /**
     * Chooses the output format for a Responses request. A missing text block, a missing format, a
     * text format or an unknown format subtype all produce plain text. A JSON object format
     * produces JSON with no schema, and json_schema produces JSON constrained by the given schema.
     */
    private static LLMClient.ResponseFormat convertToResponseFormat(OpenAIResponseRequest openAIResponseRequest) {
        if (openAIResponseRequest.text==null || openAIResponseRequest.text.format==null){
            return new LLMClient.ResponseFormatText();
        }
        if (openAIResponseRequest.text.format instanceof OpenAIResponseRequest.OpenAIResponseFormatText){
            return new LLMClient.ResponseFormatText();
        }else if (openAIResponseRequest.text.format instanceof OpenAIResponseRequest.OpenAIResponseFormatJSONObject){
            return new LLMClient.ResponseFormatJson();
        }else if (openAIResponseRequest.text.format instanceof OpenAIResponseRequest.OpenAIResponseFormatTextJSONSchemaConfigParam){
            final OpenAIResponseRequest.OpenAIResponseFormatTextJSONSchemaConfigParam schemaConfigParam = (OpenAIResponseRequest.OpenAIResponseFormatTextJSONSchemaConfigParam)openAIResponseRequest.text.format;
            LLMClient.ResponseFormatJson responseFormat =  new LLMClient.ResponseFormatJson();
            if (schemaConfigParam.schema == null){
                // json_schema without a schema is a client error and is rejected, not degraded to
                // plain JSON.
                throw new DKUControllerBase.MalformedRequestException("text.format.schema is required for json_schema");
            }
            // Deep-copied so that adding title or description below does not alter the request
            // object, which is read again later.
            responseFormat.schema = schemaConfigParam.schema.deepCopy();
            // An existing schema title or description wins. For example name "weather" with a
            // schema that has no "title" adds "title":"weather", but a schema that already has
            // "title":"forecast" keeps it. Blank names and descriptions are never added.
            if (!responseFormat.schema.has("title") && !StringUtils.isBlank(schemaConfigParam.name)) {
                responseFormat.schema.addProperty("title", schemaConfigParam.name);
            }
            if (!responseFormat.schema.has("description") && !StringUtils.isBlank(schemaConfigParam.description)) {
                responseFormat.schema.addProperty("description", schemaConfigParam.description);
            }
            return responseFormat;
        }
        return new LLMClient.ResponseFormatText();
    }

    /**
     * Chooses the output format for a Chat request. A null or text format gives plain text, a JSON
     * object format gives JSON without a schema, and json_schema gives JSON with a schema.
     */
    private static LLMClient.ResponseFormat convertToResponseFormat(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        if (openAIChatCompletionRequest.responseFormat!=null){
            if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonObject){
                return new LLMClient.ResponseFormatJson();
            }else if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatText){
                return new LLMClient.ResponseFormatText();
            }else if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonSchema){
                final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonSchema oaiSchema = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonSchema)openAIChatCompletionRequest.responseFormat;
                LLMClient.ResponseFormatJson responseFormat =  new LLMClient.ResponseFormatJson();
                // This is the request's own JsonObject, not a copy. The title and description
                // added below change the request's schema, and that same object becomes the
                // response format schema.
                final JsonObject jsonSchemObj = oaiSchema.jsonSchema.schema;
                if (!jsonSchemObj.has("title") && !StringUtils.isBlank(oaiSchema.jsonSchema.name)) {
                    jsonSchemObj.addProperty("title", oaiSchema.jsonSchema.name);
                }
                if (!jsonSchemObj.has("description") && !StringUtils.isBlank(oaiSchema.jsonSchema.description)) {
                    jsonSchemObj.addProperty("description", oaiSchema.jsonSchema.description);
                }
                responseFormat.schema = oaiSchema.jsonSchema.schema;
                return responseFormat;
            }
        }
        return new LLMClient.ResponseFormatText();
    }

    /**
     * Maps the Responses tool_choice. Null returns null so no preference is sent. None, required
     * and auto map to their internal counterparts, and a function choice becomes a NamedToolChoice
     * carrying only the function name. Any other subtype throws MalformedRequestException.
     */
    private static LLMClient.ToolChoice convertToCompletionRequestToolChoice(OpenAIResponseRequest openAIResponseRequest){
        if (openAIResponseRequest.toolChoice==null){
            return null;
        }
        if (openAIResponseRequest.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputNoneToolChoice){
            return new LLMClient.NoneToolChoice();
        }else if (openAIResponseRequest.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputRequiredToolChoice){
            return new LLMClient.RequiredToolChoice();
        }else if (openAIResponseRequest.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputAutoToolChoice){
            return new LLMClient.AutoToolChoice();
        }else if (openAIResponseRequest.toolChoice instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionToolChoice){
            final OpenAIResponseRequest.OpenAIResponseInputFunctionToolChoice functionToolChoice = (OpenAIResponseRequest.OpenAIResponseInputFunctionToolChoice)openAIResponseRequest.toolChoice;
            LLMClient.NamedToolChoice namedToolChoice = new LLMClient.NamedToolChoice();
            namedToolChoice.name = functionToolChoice.name;
            return namedToolChoice;
        }else{
            throw new DKUControllerBase.MalformedRequestException("Unsupported tool choice");
        }
    }

    /**
     * Same mapping for the Chat shape, where a function choice wraps the name in a nested
     * "function" object. That object must be present, or the request is rejected as malformed.
     */
    private static LLMClient.ToolChoice convertToCompletionRequestToolChoice(OpenAIChatCompletionRequest openAIChatCompletionRequest){
        if (openAIChatCompletionRequest.toolChoice==null){
            return null;
        }
        if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestNoneToolChoice){
            return new LLMClient.NoneToolChoice();
        }else if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestRequiredToolChoice){
            return new LLMClient.RequiredToolChoice();
        }else if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAutoToolChoice){
            return new LLMClient.AutoToolChoice();
        }else if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice){
            LLMClient.NamedToolChoice namedToolChoice = new LLMClient.NamedToolChoice();
            OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice toolChoice = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice)openAIChatCompletionRequest.toolChoice;
            if (toolChoice.function==null){
                throw new DKUControllerBase.MalformedRequestException("Function cannot be null for tool choice of type function");
            }
            namedToolChoice.name = toolChoice.function.name;
            return namedToolChoice;
        }else{
            throw new DKUControllerBase.MalformedRequestException("Unsupported tool choice");
        }
    }

    /**
     * Converts the single result of a Responses request. Zero results or more than one throw
     * IllegalArgumentException. A REFUSAL error becomes a normal-looking output holding a refusal
     * message, plus usage and timestamps. Any other error sets only the error field. A success
     * fills output, usage, tool calls and incomplete details.
     */
    public static OpenAIResponseResponse convertToOpenAIResponse (OpenAIResponseRequest request, PublicAPILLMController.CompletionsResponse completionsResponse){
        if (completionsResponse.responses == null || completionsResponse.responses.isEmpty()){
            throw new IllegalArgumentException("No completion response found");
        }
        if (completionsResponse.responses.size() > 1){
            // The message includes a JSON sample of the request, via JSON.sampleJson with limit
            // 120, to help trace which call produced several results.
            throw new IllegalArgumentException("Unsupported multiple responses for request: " + JSON.sampleJson(request, 120));
        }
        final LLMClient.SimpleCompletionResponseOrError simpleCompletionResponseOrError = completionsResponse.responses.get(0);
        final OpenAIResponseResponse openAIResponse = new OpenAIResponseResponse();
        if (!simpleCompletionResponseOrError.ok){
            // Built for every error, but attached to the response only in the non-refusal branch.
            // A refusal is reported as content, not as an error.
            OpenAIResponseResponse.OpenAIResponseError completionError = new OpenAIResponseResponse.OpenAIResponseError();
            completionError.message = simpleCompletionResponseOrError.errorMessage;
            if (simpleCompletionResponseOrError.errorType == LLMClient.LLMErrorType.REFUSAL){
                openAIResponse.output = new ArrayList<>();
                OpenAIResponseResponse.OpenAIResponseMessage message = new OpenAIResponseResponse.OpenAIResponseMessage();
                message.status = "completed"; // todo adapt status with the actual error.
                message.content = new ArrayList<>();
                OpenAIResponseResponse.OpenAIResponseOutputRefusal openAIResponseOutputRefusal = new OpenAIResponseResponse.OpenAIResponseOutputRefusal();
                openAIResponseOutputRefusal.refusal = simpleCompletionResponseOrError.errorMessage;
                message.content.add(openAIResponseOutputRefusal);
                openAIResponse.usage = new OpenAIResponseResponse.OpenAIResponseUsage();
                // Token counts are copied even for a refusal, since the model consumed tokens to
                // produce it.
                openAIResponse.usage.outputTokens = simpleCompletionResponseOrError.completionTokens;
                openAIResponse.usage.inputTokens = simpleCompletionResponseOrError.promptTokens;
                openAIResponse.usage.totalTokens = simpleCompletionResponseOrError.totalTokens;

                openAIResponse.model = request.model;
                openAIResponse.output.add(message);
                // Seconds since the epoch, using integer division of the millisecond clock. For
                // example 12345678 ms gives 12345 s.
                openAIResponse.createdAt = System.currentTimeMillis()/1000;
            }else{
                openAIResponse.error = completionError;
            }
            return openAIResponse;
        }
        openAIResponse.model = request.model;
        // Model and timestamps come from the request and the local clock, not from the backend
        // result.
        openAIResponse.output = convertToOpenAIChatResponseOutput(simpleCompletionResponseOrError, request);

        openAIResponse.usage = new OpenAIResponseResponse.OpenAIResponseUsage();
        openAIResponse.usage.outputTokens = simpleCompletionResponseOrError.completionTokens;
        openAIResponse.usage.inputTokens = simpleCompletionResponseOrError.promptTokens;
        openAIResponse.usage.totalTokens = simpleCompletionResponseOrError.totalTokens;
        openAIResponse.createdAt = System.currentTimeMillis()/1000;
        // Tool calls are reported twice: here in the tools field as function tools, and in output
        // as function_call items built by convertToOpenAIChatResponseOutput. An empty list still
        // sets tools to an empty list.
        if (simpleCompletionResponseOrError.toolCalls!=null){
            openAIResponse.tools = convertToOpenAIResponseToolCalls(simpleCompletionResponseOrError.toolCalls);
        }
        // Only two finish reasons mark the response incomplete: CONTENT_FILTER gives
        // "content_filter" and LENGTH gives "max_output_tokens". STOP, TOOL_CALLS, UNKNOWN or null
        // leave incompleteDetails unset.
        if (simpleCompletionResponseOrError.finishReason == LLMClient.FinishReason.CONTENT_FILTER){
            openAIResponse.incompleteDetails = new OpenAIResponseResponse.OpenAIIncompleteDetails();
            openAIResponse.incompleteDetails.reason = "content_filter";
        }else if (simpleCompletionResponseOrError.finishReason == LLMClient.FinishReason.LENGTH){
            openAIResponse.incompleteDetails = new OpenAIResponseResponse.OpenAIIncompleteDetails();
            openAIResponse.incompleteDetails.reason = "max_output_tokens";
        }

        return openAIResponse;
    }
    /**
     * Converts the single result of a Chat Completions request, with the same zero-or-many checks
     * as the Responses overload. A REFUSAL becomes one assistant choice whose refusal field holds
     * the error message. Other errors set only the error field. No id is set here.
     */
    public static OpenAIChatCompletionResponse convertToOpenAIResponse (OpenAIChatCompletionRequest request, PublicAPILLMController.CompletionsResponse completionsResponse){
        if (completionsResponse.responses == null || completionsResponse.responses.isEmpty()){
            throw new IllegalArgumentException("No completion response found");
        }
        if (completionsResponse.responses.size() > 1){
            throw new IllegalArgumentException("Unsupported multiple responses for request: " + JSON.sampleJson(request, 120));
        }

        final LLMClient.SimpleCompletionResponseOrError simpleCompletionResponseOrError = completionsResponse.responses.get(0);
        final OpenAIChatCompletionResponse openAIChatCompletionResponse = new OpenAIChatCompletionResponse();
        if (!simpleCompletionResponseOrError.ok){
            OpenAIChatCompletionResponse.OpenAIChatCompletionError completionError = new OpenAIChatCompletionResponse.OpenAIChatCompletionError();
            completionError.message = simpleCompletionResponseOrError.errorMessage;
            if (simpleCompletionResponseOrError.errorType == LLMClient.LLMErrorType.REFUSAL){
                openAIChatCompletionResponse.choices = new ArrayList<>();
                final OpenAIChatCompletionResponse.OpenAIChatCompletionChoice choice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChoice();
                choice.message = new OpenAIChatCompletionResponse.OpenAIChatCompletionMessage();
                choice.message.role = "assistant";
                choice.index = 0;
                // A refusal is reported as a normal stop, with the string form of the STOP
                // constant, so clients read the refusal field instead of an error.
                choice.finishReason = LLMClient.FinishReason.STOP.toString();
                choice.message.refusal = simpleCompletionResponseOrError.errorMessage;
                openAIChatCompletionResponse.choices.add(choice);
                openAIChatCompletionResponse.usage = new OpenAIChatCompletionResponse.OpenAIChatCompletionUsage();
                openAIChatCompletionResponse.usage.completionTokens = simpleCompletionResponseOrError.completionTokens;
                openAIChatCompletionResponse.usage.promptTokens = simpleCompletionResponseOrError.promptTokens;
                openAIChatCompletionResponse.usage.totalTokens = simpleCompletionResponseOrError.totalTokens;
                openAIChatCompletionResponse.created =  System.currentTimeMillis()/1000;
                openAIChatCompletionResponse.model = request.model;
            }else{
                openAIChatCompletionResponse.error = completionError;
            }
            return openAIChatCompletionResponse;
        }

        openAIChatCompletionResponse.created =  System.currentTimeMillis()/1000;
        openAIChatCompletionResponse.model = request.model;
        // A single choice at index 0, consistent with n being limited to 1 in
        // convertToCompletionRequest.
        openAIChatCompletionResponse.choices = Lists.newArrayList(convertToOpenAIChatCompletionChoice(simpleCompletionResponseOrError));
        openAIChatCompletionResponse.usage = new OpenAIChatCompletionResponse.OpenAIChatCompletionUsage();
        openAIChatCompletionResponse.usage.completionTokens = simpleCompletionResponseOrError.completionTokens;
        openAIChatCompletionResponse.usage.promptTokens = simpleCompletionResponseOrError.promptTokens;
        openAIChatCompletionResponse.usage.totalTokens = simpleCompletionResponseOrError.totalTokens;
        return openAIChatCompletionResponse;
    }

    /**
     * Builds the reasoning output items. If the memory fragment carries llmReasoning, the whole
     * fragment is serialized to JSON and placed in encryptedContent on every reasoning item.
     * Despite the name, this content is plain JSON, which convertToSingleCompletionQuery parses
     * back when the client returns the item. Each REASONING artifact becomes one item with its
     * TEXT parts as summaries.
     */
    private static List<OpenAIResponseResponse.OpenAIResponseOutputReasoning> adaptOutputReasoning(LLMClient.SimpleCompletionResponseOrError response, @Nullable OpenAIResponseRequest.OpenAIResponseInputContentReasoningParam reasoning){
       final List<OpenAIResponseResponse.OpenAIResponseOutputReasoning> res = new ArrayList<>();
       String encryptedData = null;
       if(response.memoryFragment!=null && response.memoryFragment.llmReasoning!=null){
           encryptedData = JSON.json(response.memoryFragment);
       }
        if (CollectionUtils.isNotEmpty(response.artifacts)){
           for(LLMClient.Artifact artifact: response.artifacts){
               if(artifact!=null && Objects.equals(artifact.type, "REASONING")){
                   OpenAIResponseResponse.OpenAIResponseOutputReasoning openAIResponseOutputReasoning = new OpenAIResponseResponse.OpenAIResponseOutputReasoning();
                   // Each reasoning item gets a fresh "rs_" id on every conversion, so ids are not
                   // stable across repeated calls for the same result.
                   openAIResponseOutputReasoning.id = "rs_" + SecretKeyGenerator.generateSmall();
                   openAIResponseOutputReasoning.summary = new ArrayList<>();
                   for(LLMClient.SourceItem part : artifact.parts){
                       // Only non-null parts of type TEXT with non-null text become summary
                       // entries. Other part types are dropped, so an item can end up with an
                       // empty summary list.
                       if(part!=null && Objects.equals(part.type, "TEXT") && part.text!=null){
                           final OpenAIResponseResponse.OpenAIResponseOutputReasoningSummary openAIResponseOutputReasoningSummary = new OpenAIResponseResponse.OpenAIResponseOutputReasoningSummary();
                           openAIResponseOutputReasoningSummary.text = part.text;
                           openAIResponseOutputReasoning.summary.add(openAIResponseOutputReasoningSummary);
                       }
                   }
                   if (encryptedData != null){
                       openAIResponseOutputReasoning.encryptedContent = encryptedData;
                   }
                   res.add(openAIResponseOutputReasoning);
               }
           }
        }
        // With a memory fragment but no REASONING artifacts, one bare item is still emitted so the
        // client can send the fragment back. It has no id and no summary, only encryptedContent.
        if (res.isEmpty() && encryptedData !=null){
           OpenAIResponseResponse.OpenAIResponseOutputReasoning e = new OpenAIResponseResponse.OpenAIResponseOutputReasoning();
           e.encryptedContent = encryptedData;
           res.add(e);
        }
        return res;
    }

    /**
     * Builds the Responses output list in a fixed order: reasoning items first, then one assistant
     * message if text is non-null, then one function_call item per function tool call. A result
     * with only tool calls therefore has no message item.
     */
    private static List<OpenAIResponseResponse.OpenAIResponseOutput> convertToOpenAIChatResponseOutput(LLMClient.SimpleCompletionResponseOrError simpleCompletionResponseOrError, OpenAIResponseRequest request){
        // request.reasoning is passed through to adaptOutputReasoning, which receives it as a
        // parameter.
        List<OpenAIResponseResponse.OpenAIResponseOutput> output = new ArrayList<>(adaptOutputReasoning(simpleCompletionResponseOrError, request.reasoning));
        if (simpleCompletionResponseOrError.text != null){
            final OpenAIResponseResponse.OpenAIResponseMessage openAIResponseMessage = new OpenAIResponseResponse.OpenAIResponseMessage();
            openAIResponseMessage.status = "completed"; // todo adapt status with the actual error.
            openAIResponseMessage.content = new ArrayList<>();
            OpenAIResponseResponse.OpenAIResponseOutputText openAIResponseOutputText = new OpenAIResponseResponse.OpenAIResponseOutputText();
            openAIResponseOutputText.text = simpleCompletionResponseOrError.text;
            if (simpleCompletionResponseOrError.logProbs!=null){
                openAIResponseOutputText.logprobs = convertToOpenAIResponseLogProbs(simpleCompletionResponseOrError.logProbs);
            }
            openAIResponseMessage.content.add(openAIResponseOutputText);
            output.add(openAIResponseMessage);
        }
        if (CollectionUtils.isNotEmpty(simpleCompletionResponseOrError.toolCalls)){
            final List<OpenAIResponseResponse.OpenAIResponseTool> openAIResponseTools = convertToOpenAIResponseToolCalls(simpleCompletionResponseOrError.toolCalls);
            for(OpenAIResponseResponse.OpenAIResponseTool openAIResponseTool : openAIResponseTools){
                // convertToOpenAIResponseToolCalls only produces function tools, so this check
                // passes for every element it returns.
                if (openAIResponseTool instanceof OpenAIResponseResponse.OpenAIResponseFunctionTool){
                    final OpenAIResponseResponse.OpenAIResponseFunctionTool functionTool = (OpenAIResponseResponse.OpenAIResponseFunctionTool)openAIResponseTool;
                    final OpenAIResponseResponse.OpenAIResponseOutputFunctionCall openAIResponseOutputFunctionCall = new OpenAIResponseResponse.OpenAIResponseOutputFunctionCall();
                    openAIResponseOutputFunctionCall.name = functionTool.name;
                    // callId keeps the backend's tool-call id so the client's function_call_output
                    // can be matched to it. The item id uses a fresh "fc_" value instead.
                    openAIResponseOutputFunctionCall.callId = functionTool.id;
                    openAIResponseOutputFunctionCall.arguments = functionTool.parameters;
                    openAIResponseOutputFunctionCall.status = "completed";
                    openAIResponseOutputFunctionCall.id = "fc_" + SecretKeyGenerator.generateSmall();
                    output.add(openAIResponseOutputFunctionCall);
                }
            }
        }
        return output;
    }
    /**
     * Builds the single Chat choice at index 0. Content may be null when the model only called
     * tools. Logprobs and toolCalls are set only when the result has them.
     */
    private static OpenAIChatCompletionResponse.OpenAIChatCompletionChoice convertToOpenAIChatCompletionChoice(LLMClient.SimpleCompletionResponseOrError simpleCompletionResponseOrError){
        OpenAIChatCompletionResponse.OpenAIChatCompletionChoice openAIChatCompletionChoice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChoice();
        openAIChatCompletionChoice.index = 0;
        if (simpleCompletionResponseOrError.finishReason != null){
            // UNKNOWN is reported as the string form of LENGTH, a null finish reason leaves the
            // field null, and every other reason is passed through. The streaming footer instead
            // maps UNKNOWN to STOP.
            if (simpleCompletionResponseOrError.finishReason == LLMClient.FinishReason.UNKNOWN){
                openAIChatCompletionChoice.finishReason = LLMClient.FinishReason.LENGTH.toString();
            }else{
                openAIChatCompletionChoice.finishReason = simpleCompletionResponseOrError.finishReason.toString();
            }
        }
        openAIChatCompletionChoice.message = new OpenAIChatCompletionResponse.OpenAIChatCompletionMessage();
        openAIChatCompletionChoice.message.content = simpleCompletionResponseOrError.text;
        openAIChatCompletionChoice.message.role = "assistant";
        if (simpleCompletionResponseOrError.logProbs!=null){
            openAIChatCompletionChoice.logprobs = convertToOpenAIChatLogProbs(simpleCompletionResponseOrError.logProbs);
        }
        if (simpleCompletionResponseOrError.toolCalls!=null){
            openAIChatCompletionChoice.message.toolCalls = convertToOpenAIToolCalls(simpleCompletionResponseOrError.toolCalls);
        }
        return openAIChatCompletionChoice;
    }

    /**
     * Streaming-path request for the Responses shape. It reuses convertToCompletionRequest, so the
     * same validation applies, including the previousResponseId rejection, and then unwraps its
     * single query.
     */
    public static PublicAPILLMController.FullCompletionRequest convertToFullCompletionRequest (OpenAIResponseRequest openAIResponseRequest){
        final PublicAPILLMController.CompletionsRequest completionsRequest = convertToCompletionRequest(openAIResponseRequest);
        PublicAPILLMController.FullCompletionRequest fullCompletionRequest = new PublicAPILLMController.FullCompletionRequest();
        fullCompletionRequest.llmId = openAIResponseRequest.model;
        // Java assertions run only when enabled with -ea. Otherwise get(0) relies on
        // convertToCompletionRequest always building exactly one query.
        assert completionsRequest.queries.size() == 1;
        fullCompletionRequest.query = completionsRequest.queries.get(0);
        fullCompletionRequest.settings = completionsRequest.settings;
        return fullCompletionRequest;
    }

    /**
     * Streaming-path request for the Chat shape. It builds the query and settings directly instead
     * of unwrapping convertToCompletionRequest, so the settings block below must be kept aligned
     * with that method by hand.
     */
    public static PublicAPILLMController.FullCompletionRequest convertToFullCompletionRequest (OpenAIChatCompletionRequest openAIChatCompletionRequest){
        PublicAPILLMController.FullCompletionRequest fullCompletionRequest = new PublicAPILLMController.FullCompletionRequest();
        fullCompletionRequest.llmId = openAIChatCompletionRequest.model;
        fullCompletionRequest.query = convertToSingleCompletionQuery(openAIChatCompletionRequest);

        LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        completionSettings.frequencyPenalty = openAIChatCompletionRequest.frequencyPenalty;
        completionSettings.logProbs = openAIChatCompletionRequest.logprobs;
        completionSettings.logitBias = openAIChatCompletionRequest.logitBias;
        completionSettings.maxOutputTokens = openAIChatCompletionRequest.maxTokens;
        completionSettings.presencePenalty = openAIChatCompletionRequest.presencePenalty;
        completionSettings.stopSequences = openAIChatCompletionRequest.stop;
        completionSettings.temperature = openAIChatCompletionRequest.temperature;
        completionSettings.topP = openAIChatCompletionRequest.topP;
        completionSettings.responseFormat = convertToResponseFormat(openAIChatCompletionRequest);
        completionSettings.topLogProbs = openAIChatCompletionRequest.topLogprobs;
        completionSettings.tools = convertToCompletionRequestTools(openAIChatCompletionRequest);
        completionSettings.toolChoice = convertToCompletionRequestToolChoice(openAIChatCompletionRequest);
        // Same case-sensitive reasoning-effort mapping as in convertToCompletionRequest. "OFF" and
        // "STANDARD" are recognised, and every other non-empty value becomes CUSTOM.
        if (!StringUtils.isEmpty(openAIChatCompletionRequest.reasoningEffort)){
            if (openAIChatCompletionRequest.reasoningEffort.equals("OFF")){
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.OFF;
            }else if (openAIChatCompletionRequest.reasoningEffort.equals("STANDARD")){
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
            }else{
                completionSettings.reasoningEffort = LLMClient.ReasoningEffort.CUSTOM;
                completionSettings.customReasoningEffort = openAIChatCompletionRequest.reasoningEffort;
            }
        }
        fullCompletionRequest.settings = completionSettings;
        return fullCompletionRequest;
    }

    /**
     * Converts Chat tool definitions. A null list returns null, which differs from an empty list:
     * an empty input gives an empty list. Non-function tools are skipped without notice, and a
     * function tool missing its "function" object throws MalformedRequestException.
     */
    private static List<LLMClient.AbstractTool> convertToCompletionRequestTools(OpenAIChatCompletionRequest openAIChatCompletionRequest){
        if (openAIChatCompletionRequest.tools == null){
            return null;
        }

        List<LLMClient.AbstractTool> tools = new ArrayList<>();
        for(OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAbstractTool tool : openAIChatCompletionRequest.tools){
            if (tool instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool){
                final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool openAIChatCompletionRequestFunctionTool = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool)tool;
                if (openAIChatCompletionRequestFunctionTool.function == null){
                    throw new DKUControllerBase.MalformedRequestException("Tool function cannot be null");
                }

                final LLMClient.FunctionTool functionTool = new LLMClient.FunctionTool();
                functionTool.function = new LLMClient.FunctionToolDesc();
                functionTool.function.name = openAIChatCompletionRequestFunctionTool.function.name;
                functionTool.function.description = openAIChatCompletionRequestFunctionTool.function.description;
                // Parameters go through setParameters rather than a direct field assignment, so
                // any handling that setter applies also applies here.
                functionTool.function.setParameters(openAIChatCompletionRequestFunctionTool.function.parameters);
                tools.add(functionTool);
            }
        }
        return tools;
    }
    /**
     * Converts Responses tool definitions, where name, description and parameters sit directly on
     * the tool, not under "function". Unsupported tool types are logged and skipped, and null
     * entries are skipped silently.
     */
    private static List<LLMClient.AbstractTool> convertToCompletionRequestTools(OpenAIResponseRequest openAIResponseRequest){
        if (openAIResponseRequest.tools == null){
            return null;
        }
        List<LLMClient.AbstractTool> tools = new ArrayList<>();
        for(OpenAIResponseRequest.OpenAIResponseInputToolParam tool : openAIResponseRequest.tools){
            if (tool instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionToolParam){
                final OpenAIResponseRequest.OpenAIResponseInputFunctionToolParam functionToolParam = (OpenAIResponseRequest.OpenAIResponseInputFunctionToolParam)tool;
                final LLMClient.FunctionTool functionTool = new LLMClient.FunctionTool();
                functionTool.function = new LLMClient.FunctionToolDesc();
                functionTool.function.name = functionToolParam.name;
                functionTool.function.description = functionToolParam.description;
                functionTool.function.setParameters(functionToolParam.parameters);
                tools.add(functionTool);
            }else{
                if (tool != null) {
                    logger.warn("Unsupported tool type: " + tool.getClass().getName());
                }
            }
        }

        return tools;
    }
    /**
     * Builds the message list for a Responses request. Non-blank instructions come first as a
     * system message. A raw string input then adds one user message, and an input list is
     * converted item by item in order. A null input or an unrecognised input or item type adds
     * nothing, so the query may hold only the instructions, or no messages at all.
     */
    private static LLMClient.SingleCompletionQuery convertToSingleCompletionQuery(OpenAIResponseRequest openAIResponseRequest){
        LLMClient.SingleCompletionQuery completionQuery = new LLMClient.SingleCompletionQuery();
        completionQuery.messages = new ArrayList<>();
        if (StringUtils.isNotBlank(openAIResponseRequest.instructions)) {
            completionQuery.messages.add(createChatMessageWithContent("system", openAIResponseRequest.instructions, null));
        }
        if (openAIResponseRequest.input instanceof OpenAIResponseRequest.OpenAIResponseRequestRawStr){
            final OpenAIResponseRequest.OpenAIResponseRequestRawStr rawStr = (OpenAIResponseRequest.OpenAIResponseRequestRawStr)openAIResponseRequest.input;
            completionQuery.messages.add(createChatMessageWithContent("user", rawStr.input, null));
        }else if (openAIResponseRequest.input instanceof  OpenAIResponseRequest.OpenAIResponseInputListParam){
            OpenAIResponseRequest.OpenAIResponseInputListParam inputList = ((OpenAIResponseRequest.OpenAIResponseInputListParam) openAIResponseRequest.input);
            // Counts function_call items across the whole input list, not per message. Two calls
            // in separate turns get indexes 0 and 1, whereas the Chat path restarts at 0 for each
            // assistant message.
            int toolCallIndex = 0;
            for(OpenAIResponseRequest.OpenAIResponseObjectInputParam param : inputList.input){
                if (param instanceof OpenAIResponseRequest.OpenAIResponseInputRequestMessage){
                    final OpenAIResponseRequest.OpenAIResponseInputRequestMessage requestMessage = (OpenAIResponseRequest.OpenAIResponseInputRequestMessage) param;
                    // Messages with null content come back as null and are left out, so the list
                    // never receives a null from this branch.
                    LLMClient.ChatMessage chatMessage = createChatMessageWithContentFromResponseContent(requestMessage.role, requestMessage.content);
                    if (chatMessage!=null) {
                        completionQuery.messages.add(chatMessage);
                    }
                }else if (param instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCall) {
                    final OpenAIResponseRequest.OpenAIResponseInputFunctionCall openAIToolCall = (OpenAIResponseRequest.OpenAIResponseInputFunctionCall)param;
                    // Each function_call item becomes its own assistant message holding exactly
                    // one tool call. Parallel calls from one turn therefore arrive as consecutive
                    // assistant messages.
                    LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
                    chatMessage.role = "assistant";
                    final LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
                    toolCall.function = new LLMClient.FunctionToolCallInfo();
                    toolCall.function.name = openAIToolCall.name;
                    toolCall.function.arguments = openAIToolCall.arguments;
                    toolCall.id = openAIToolCall.callId;
                    toolCall.index = toolCallIndex++;
                    chatMessage.toolCalls = List.of(toolCall);
                    completionQuery.messages.add(chatMessage);
                }else if (param instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutput){
                    final OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutput callOutput = (OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutput)param;
                    // Only a plain string output is accepted for a tool result. Any other output
                    // form throws MalformedRequestException.
                    if (callOutput.output instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutputRawStr){
                        OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutputRawStr rawOutputStr = (OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutputRawStr)callOutput.output;
                        LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
                        chatMessage.role = "tool";
                        final LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
                        toolOutput.output = rawOutputStr.content;
                        // callId ties this tool result to the earlier function_call with the same
                        // call_id. The value is copied without checking that such a call exists.
                        toolOutput.callId = callOutput.callId;
                        chatMessage.toolOutputs = List.of(toolOutput);
                        completionQuery.messages.add(chatMessage);
                    }else{
                        throw new DKUControllerBase.MalformedRequestException("Multi-modal input for tool messages is not supported");
                    }
                } else if (param instanceof OpenAIResponseRequest.OpenAIResponseInputReasoningItem) {
                    final OpenAIResponseRequest.OpenAIResponseInputReasoningItem reasoningItem = (OpenAIResponseRequest.OpenAIResponseInputReasoningItem)param;
                    LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
                    // A dedicated "memoryFragment" role carries prior reasoning state back to the
                    // backend, not as user-visible text.
                    chatMessage.role = "memoryFragment";
                    chatMessage.memoryFragment = new LLMClient.MemoryFragment();
                    // Parses the JSON written into encryptedContent by adaptOutputReasoning.
                    // Content in any other form fails inside JSON.parse.
                    chatMessage.memoryFragment = JSON.parse(reasoningItem.encryptedContent, LLMClient.MemoryFragment.class);
                    completionQuery.messages.add(chatMessage);
                }
            }
        }
        return completionQuery;
    }

    /**
     * Builds the message list for a Chat request, producing one internal message per incoming
     * message in the same order. The user, system and developer roles carry content. Assistant
     * messages may carry content, tool calls or both. Tool messages carry one text result tied to
     * a tool_call_id.
     */
    private static LLMClient.SingleCompletionQuery convertToSingleCompletionQuery(OpenAIChatCompletionRequest openAIChatCompletionRequest){
        LLMClient.SingleCompletionQuery completionQuery = new LLMClient.SingleCompletionQuery();
        completionQuery.messages = new ArrayList<>();
        for(OpenAIChatCompletionRequest.OpenAIChatCompletionRequestMessage message : openAIChatCompletionRequest.messages){
            LLMClient.ChatMessage chatMessage =  null;
            if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage){
                // Content may come as plain text or as a list of parts.
                // createChatMessageWithContent prefers the parts when the list is non-empty.
                chatMessage = createChatMessageWithContent("user", ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage) message).content.text, ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage) message).content.parts);
            }else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage){
                chatMessage = createChatMessageWithContent("system", ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage) message).content.text,((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage) message).content.parts);
            }else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestDeveloperMessage){
                final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestDeveloperMessage developerMessage = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestDeveloperMessage)message;
                // Daltetra API doesn't have a developer role yet, we'll just use the system role instead
                chatMessage = createChatMessageWithContent("system", developerMessage.content.text, developerMessage.content.parts);
            }
            else if (message instanceof  OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage){
                final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage assistantMessage = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage)message;
                // An assistant turn that only called tools may have null content. It then becomes
                // a bare assistant message, and the tool calls below are attached to it.
                if (assistantMessage.content!=null){
                    chatMessage = createChatMessageWithContent("assistant", assistantMessage.content.text, assistantMessage.content.parts);
                }else{
                    chatMessage = new LLMClient.ChatMessage();
                    chatMessage.role = "assistant";
                }
                if (assistantMessage.toolCalls!=null){
                    final List<LLMClient.AbstractToolCall> toolCalls = new ArrayList<>();
                    // Tool-call indexes restart at 0 for each assistant message and count only
                    // function calls. Non-function calls are skipped without consuming an index.
                    int  index = 0;
                    for(OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolCall openAIChatCompletionRequestToolCall : assistantMessage.toolCalls){
                        if (openAIChatCompletionRequestToolCall instanceof  OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall){
                            final LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
                            final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall openAIChatCompletionRequestFunctionToolCall = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall)openAIChatCompletionRequestToolCall;
                            if (openAIChatCompletionRequestFunctionToolCall.function == null){
                                throw new DKUControllerBase.MalformedRequestException("Tool call function cannot be null");
                            }
                            toolCall.id = openAIChatCompletionRequestToolCall.id;
                            toolCall.index = index++;
                            toolCall.function = new LLMClient.FunctionToolCallInfo();
                            toolCall.function.name = openAIChatCompletionRequestFunctionToolCall.function.name;
                            toolCall.function.arguments = openAIChatCompletionRequestFunctionToolCall.function.arguments;
                            toolCalls.add(toolCall);
                        }
                    }
                    chatMessage.toolCalls = toolCalls;
                }
            }else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage){
                chatMessage = new LLMClient.ChatMessage();
                chatMessage.role = "tool";
                final OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage toolMessage = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage)message;
                LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
                // Any parts list, even an empty one, is rejected here. Tool results must be plain
                // text.
                if (toolMessage.content.parts!=null){
                    throw new DKUControllerBase.MalformedRequestException("Multi-modal input for tool messages is not supported");
                }
                toolOutput.output = toolMessage.content.text;
                toolOutput.callId = toolMessage.toolCallId;
                chatMessage.toolOutputs = List.of(toolOutput);
            }
            completionQuery.messages.add(chatMessage);
        }
        return completionQuery;
    }

    /**
     * Returns a multipart message when parts is non-null and non-empty, and a text message
     * otherwise. For example parts=[] with text "hi" gives a text message "hi". Text may be null,
     * which yields a message with null text.
     */
    private static LLMClient.ChatMessage createChatMessageWithContent(String role, String text, List<OpenAIChatCompletionRequest.OpenAIChatCompletionMessageContentPart> parts) {
        if (parts != null && !parts.isEmpty()) {
            return new LLMClient.ChatMessage(role, convertToChatMessageParts(parts));
        } else {
            return new LLMClient.ChatMessage(role, text);
        }
    }

    /**
     * Null content returns null, which the caller treats as "skip this message". Otherwise the
     * role "developer" is mapped to "system" and the content is converted.
     */
    private static LLMClient.ChatMessage createChatMessageWithContentFromResponseContent(String role, OpenAIResponseRequest.OpenAIResponseInputContentParam content) {
        if (content != null) {
            // Daltetra API doesn't have a developer role yet, we'll just use the system role instead
            if (Objects.equals(role, "developer")){
                role = "system";
            }
            return convertToChatMessagePartsFromResponseContent(role, content);
        } else {
            return null;
        }
    }

    /**
     * Converts Responses message content. A raw string gives a text message. A list gives a
     * multipart message: input_text and output_text both become text parts, and images become
     * inline or URI image parts. Images without a URL and file items produce no part. Any other
     * content type yields a message with an empty parts list.
     */
    private static LLMClient.ChatMessage convertToChatMessagePartsFromResponseContent(String role, OpenAIResponseRequest.OpenAIResponseInputContentParam param){
        List<LLMClient.ChatMessagePart> chatMessageParts = new ArrayList<>();
        if (param instanceof OpenAIResponseRequest.OpenAIResponseInputContentRawStrParam){
            final OpenAIResponseRequest.OpenAIResponseInputContentRawStrParam strContent = (OpenAIResponseRequest.OpenAIResponseInputContentRawStrParam)param;
            return new LLMClient.ChatMessage(role, strContent.content);
        }else if (param instanceof OpenAIResponseRequest.OpenAIResponseInputContentListParam){
            final OpenAIResponseRequest.OpenAIResponseInputContentListParam listParam = (OpenAIResponseRequest.OpenAIResponseInputContentListParam)param;
            for(OpenAIResponseRequest.OpenAIResponseInputContentParam contentParam : listParam.content){
                LLMClient.ChatMessagePart messagePart = null;
                if (contentParam instanceof OpenAIResponseRequest.OpenAIResponseInputContentTextParam){
                    final OpenAIResponseRequest.OpenAIResponseInputContentTextParam textParam = (OpenAIResponseRequest.OpenAIResponseInputContentTextParam)contentParam;
                    messagePart = new LLMClient.ChatMessagePart().withText(textParam.text);
                }else if (contentParam instanceof OpenAIResponseRequest.OpenAIResponseInputContentOutputTextParam){
                    final OpenAIResponseRequest.OpenAIResponseInputContentOutputTextParam outputTextParam = (OpenAIResponseRequest.OpenAIResponseInputContentOutputTextParam)contentParam;
                    messagePart = new LLMClient.ChatMessagePart().withText(outputTextParam.text);
                } else if (contentParam instanceof OpenAIResponseRequest.OpenAIResponseInputContentImageParam){
                    final OpenAIResponseRequest.OpenAIResponseInputContentImageParam imageParam = (OpenAIResponseRequest.OpenAIResponseInputContentImageParam)contentParam;
                    if (imageParam.imageURL != null){
                        // Both branches keep images as given. Inline data is split into MIME type
                        // and base64 payload by the shared pattern, and every other URL is passed
                        // on untouched, without being fetched or checked here.
                        Matcher matcher = inlineImageMatcherPattern.matcher(imageParam.imageURL);
                        messagePart = new LLMClient.ChatMessagePart();
                        // With the pattern anchored at both ends, find() succeeds only when the
                        // whole URL is a base64 image data URI.
                        if (matcher.find()){ // Image inline string b64.
                            messagePart.type = LLMClient.ChatMessagePartType.IMAGE_INLINE;
                            messagePart.imageMimeType = matcher.group(1);
                            messagePart.inlineImage = matcher.group(2);
                        }else{
                            messagePart.type = LLMClient.ChatMessagePartType.IMAGE_URI;
                            messagePart.imageUrl = imageParam.imageURL;
                        }
                    }
                } else if (contentParam instanceof OpenAIResponseRequest.OpenAIResponseInputContentFileParam){
                    // todo handle input File for now we don't handle there
                }
                if (messagePart != null){
                    chatMessageParts.add(messagePart);
                }
            }
        }
        return new LLMClient.ChatMessage(role, chatMessageParts);
    }
    /**
     * Converts Chat content parts. Every input part yields exactly one output part, so order and
     * count are preserved. Only "image_url" parts with an image_url object become images, and
     * every other part, including an "image_url" part missing that object, becomes a text part
     * from part.text.
     */
    private static List<LLMClient.ChatMessagePart> convertToChatMessageParts(List<OpenAIChatCompletionRequest.OpenAIChatCompletionMessageContentPart> parts){
        List<LLMClient.ChatMessagePart> chatMessageParts = new ArrayList<>();
        for(OpenAIChatCompletionRequest.OpenAIChatCompletionMessageContentPart part : parts){
            LLMClient.ChatMessagePart messagePart = new LLMClient.ChatMessagePart();
            if (part.type.equals("image_url") && part.imageUrl!=null){
                Matcher matcher = inlineImageMatcherPattern.matcher(part.imageUrl.url);
                if (matcher.find()){ // Image inline string b64.
                    messagePart.type = LLMClient.ChatMessagePartType.IMAGE_INLINE;
                    messagePart.imageMimeType = matcher.group(1);
                    messagePart.inlineImage = matcher.group(2);
                }else{
                    messagePart.type = LLMClient.ChatMessagePartType.IMAGE_URI;
                    messagePart.imageUrl = part.imageUrl.url;
                }
            }else{ // assumes it's a text message, we don't check with part.type.equals("text")
                messagePart.text = part.text;
                messagePart.type = LLMClient.ChatMessagePartType.TEXT;
            }
            chatMessageParts.add(messagePart);
        }
        return chatMessageParts;
    }

    /**
     * Builds one streamed Chat delta chunk. The caller supplies the response id, so all chunks of
     * a stream share it, while "created" is taken from the clock for each chunk. Role is set on
     * every chunk, content is the chunk text (possibly null), and no finish reason is set: the
     * footer overload adds it.
     */
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIChunkResponse(String model, String responseId, LLMClient.StreamedCompletionResponseChunk chunk) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice openAIChatCompletionChoice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice();
        openAIChatCompletionChoice.index = 0;
        openAIChatCompletionChoice.delta = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkDelta();
        openAIChatCompletionChoice.delta.content = chunk.text;
        openAIChatCompletionChoice.delta.role = "assistant";
        if (chunk.logProbs!=null){
            openAIChatCompletionChoice.logprobs = convertToOpenAIChatLogProbs(chunk.logProbs);
        }
        if (chunk.toolCalls!=null){
            openAIChatCompletionChoice.delta.toolCalls = convertToOpenAIToolCalls(chunk.toolCalls);
        }
        openAIChatCompletionChunkResponse.choices = Lists.newArrayList(openAIChatCompletionChoice);
        return openAIChatCompletionChunkResponse;
    }

    /**
     * Maps backend tool calls to Responses function tools, copying the id, name and argument
     * string. Non-function tool calls are dropped. A function call with no function details
     * throws, because it cannot be represented.
     */
    private static List<OpenAIResponseResponse.OpenAIResponseTool> convertToOpenAIResponseToolCalls(List<LLMClient.AbstractToolCall> toolCalls){
        List<OpenAIResponseResponse.OpenAIResponseTool> toolCallsList = new ArrayList<>();
        for(LLMClient.AbstractToolCall toolCall : toolCalls){
            if (toolCall instanceof LLMClient.FunctionToolCall){
                final LLMClient.FunctionToolCall functionToolCall = (LLMClient.FunctionToolCall)toolCall;
                if (functionToolCall.function == null){
                    throw new RuntimeException("Got error from LLM, unexpected null value on tool call function");
                }
                final OpenAIResponseResponse.OpenAIResponseFunctionTool functionTool = new OpenAIResponseResponse.OpenAIResponseFunctionTool();
                functionTool.id = functionToolCall.id;
                functionTool.name = functionToolCall.function.name;
                functionTool.parameters = functionToolCall.function.arguments;
                toolCallsList.add(functionTool);
            }
        }
        return toolCallsList;
    }

    /**
     * Maps backend tool calls to Chat tool calls, for full responses and for streamed deltas.
     * Non-function calls are dropped, and a function call with no function details throws.
     */
    private static List<OpenAIChatCompletionResponse.OpenAIChatCompletionAbstractToolCall> convertToOpenAIToolCalls(List<LLMClient.AbstractToolCall> toolCalls){
        List<OpenAIChatCompletionResponse.OpenAIChatCompletionAbstractToolCall> toolCallsList = new ArrayList<>();
        for(LLMClient.AbstractToolCall toolCall : toolCalls){
            if (toolCall instanceof LLMClient.FunctionToolCall){
                final LLMClient.FunctionToolCall functionToolCall = (LLMClient.FunctionToolCall)toolCall;
                if (functionToolCall.function == null){
                    throw new RuntimeException("Unexpected null value on tool call function");
                }
                final OpenAIChatCompletionResponse.OpenAIChatCompletionFunctionToolCall openAIChatCompletionFunctionToolCall = new OpenAIChatCompletionResponse.OpenAIChatCompletionFunctionToolCall();
                openAIChatCompletionFunctionToolCall.id = functionToolCall.id;
                // When the backend gives no index, the id's hashCode stands in. The same id then
                // always yields the same index, so streamed deltas for one call share an index,
                // but the value is not a small position number and may be negative.
                openAIChatCompletionFunctionToolCall.index = functionToolCall.index == null? functionToolCall.id.hashCode():functionToolCall.index;
                openAIChatCompletionFunctionToolCall.function = new OpenAIChatCompletionResponse.OpenAIChatCompletionFunctionToolCallInfo();
                openAIChatCompletionFunctionToolCall.function.name = functionToolCall.function.name;
                openAIChatCompletionFunctionToolCall.function.arguments = functionToolCall.function.arguments;
                toolCallsList.add(openAIChatCompletionFunctionToolCall);
            }
        }
        return toolCallsList;
    }

    /** The UTF-8 bytes of the token, as numbers from 0 to 255. */
    private static int[] utf8Bytes(String token) {
        // Returns each byte as 0-255 rather than Java's signed byte. For example "é" encodes to
        // two bytes that Java holds as -61 and -87, which toUnsignedInt turns into 195 and 169.
        byte[] bytes = token.getBytes(StandardCharsets.UTF_8);
        int[] ret = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) ret[i] = Byte.toUnsignedInt(bytes[i]);
        return ret;
    }

    /**
     * Converts per-token logprobs to the Chat shape, which wraps the list in a content field. Each
     * entry copies the token and logprob and derives bytes from the token's UTF-8 encoding. Top
     * alternatives are converted the same way, and when the backend gives none, topLogprobs is
     * left null instead of empty.
     */
    private static OpenAIChatCompletionResponse.OpenAIChatLogProbs convertToOpenAIChatLogProbs(List<LLMClient.DetailedLogProb> logProbs){
        OpenAIChatCompletionResponse.OpenAIChatLogProbs openAIChatLogProbs = new OpenAIChatCompletionResponse.OpenAIChatLogProbs();
        List<OpenAIChatCompletionResponse.OpenAIChatLogProbContent> logProbContentList = new ArrayList<>();
        for(LLMClient.DetailedLogProb logProb : logProbs){
            OpenAIChatCompletionResponse.OpenAIChatLogProbContent openAIChatLogProbContent = new OpenAIChatCompletionResponse.OpenAIChatLogProbContent();
            openAIChatLogProbContent.token = logProb.token;
            openAIChatLogProbContent.logprob = logProb.logProb;
            openAIChatLogProbContent.bytes = utf8Bytes(logProb.token);
            if (logProb.topLogProbs != null){
               List<OpenAIChatCompletionResponse.OpenAIChatTopLogProb> topLogProbList = new ArrayList<>();
               for(LLMClient.SimpleLogProb topLogProb : logProb.topLogProbs){
                    OpenAIChatCompletionResponse.OpenAIChatTopLogProb openAIChatTopLogProb = new OpenAIChatCompletionResponse.OpenAIChatTopLogProb();
                    openAIChatTopLogProb.token = topLogProb.token;
                    openAIChatTopLogProb.logprob = topLogProb.logProb;
                    openAIChatTopLogProb.bytes = utf8Bytes(topLogProb.token);
                    topLogProbList.add(openAIChatTopLogProb);
               }
               openAIChatLogProbContent.topLogprobs = topLogProbList;
            }
            logProbContentList.add(openAIChatLogProbContent);
        }
        openAIChatLogProbs.content = logProbContentList;
        return openAIChatLogProbs;
    }

    /**
     * Same conversion as convertToOpenAIChatLogProbs, but for the Responses shape, which returns
     * the entries as a plain list with no wrapper object.
     */
    private static List<OpenAIResponseResponse.OpenAIResponseLogProb> convertToOpenAIResponseLogProbs(List<LLMClient.DetailedLogProb> logProbs) {
        List<OpenAIResponseResponse.OpenAIResponseLogProb> openAIChatLogProbs = new ArrayList<>();
        for(LLMClient.DetailedLogProb logProb : logProbs){
            OpenAIResponseResponse.OpenAIResponseLogProb openAIChatLogProbContent = new OpenAIResponseResponse.OpenAIResponseLogProb();
            openAIChatLogProbContent.token = logProb.token;
            openAIChatLogProbContent.logprob = logProb.logProb;
            openAIChatLogProbContent.bytes = utf8Bytes(logProb.token);
            if (logProb.topLogProbs != null){
                List<OpenAIResponseResponse.OpenAIResponseTopLogProb> topLogProbList = new ArrayList<>();
                for(LLMClient.SimpleLogProb topLogProb : logProb.topLogProbs){
                    OpenAIResponseResponse.OpenAIResponseTopLogProb openAIResponseTopLogProb = new OpenAIResponseResponse.OpenAIResponseTopLogProb();
                    openAIResponseTopLogProb.token = topLogProb.token;
                    openAIResponseTopLogProb.logprob = topLogProb.logProb;
                    openAIResponseTopLogProb.bytes = utf8Bytes(topLogProb.token);
                    topLogProbList.add(openAIResponseTopLogProb);
                }
                openAIChatLogProbContent.topLogprobs = topLogProbList;
            }
            openAIChatLogProbs.add(openAIChatLogProbContent);
        }
        return openAIChatLogProbs;
    }



    /**
     * Builds the closing Chat chunk: an empty delta plus the finish reason. Null or UNKNOWN
     * becomes STOP, and STOP then becomes TOOL_CALLS if the caller streamed any tool calls. For
     * example UNKNOWN with hasStreamedToolCalls=true ends as TOOL_CALLS. LENGTH and CONTENT_FILTER
     * are kept even when tool calls were streamed.
     */
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIChunkResponse(String model, String responseId, LLMClient.StreamedCompletionResponseFooter footer, boolean hasStreamedToolCalls) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice chatCompletionChunkResponseChoice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice();
        chatCompletionChunkResponseChoice.index = 0;
        chatCompletionChunkResponseChoice.delta = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkDelta();
        LLMClient.FinishReason reason = footer.finishReason;
        if (reason == null || reason == LLMClient.FinishReason.UNKNOWN) {
            reason = LLMClient.FinishReason.STOP;
        }
        // Report tool calls as the finish reason when tool calls were streamed
        if (hasStreamedToolCalls && reason == LLMClient.FinishReason.STOP) {
            reason = LLMClient.FinishReason.TOOL_CALLS;
        }
        chatCompletionChunkResponseChoice.finishReason = reason.toString();
        openAIChatCompletionChunkResponse.choices = Lists.newArrayList(chatCompletionChunkResponseChoice);
        return openAIChatCompletionChunkResponse;
    }

    /**
     * Closing chunk for a streamed refusal. It always reports STOP with an empty delta, while
     * convertToOpenAIRefusalChunk carries the refusal text itself.
     */
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIRefusalLastChunk(String model, String responseId) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice chatCompletionChunkResponseChoice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice();
        chatCompletionChunkResponseChoice.index = 0;
        chatCompletionChunkResponseChoice.delta = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkDelta();
        chatCompletionChunkResponseChoice.finishReason = LLMClient.FinishReason.STOP.toString();
        openAIChatCompletionChunkResponse.choices = Lists.newArrayList(chatCompletionChunkResponseChoice);
        return openAIChatCompletionChunkResponse;
    }

    /**
     * Usage-only chunk: an empty choices list plus the token counts from the stream footer, kept
     * separate from the finish-reason chunk.
     */
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIChunkUsageResponse(String model, String responseId, LLMClient.StreamedCompletionResponseFooter footer) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        openAIChatCompletionChunkResponse.choices = Lists.newArrayList();
        openAIChatCompletionChunkResponse.usage = new OpenAIChatCompletionResponse.OpenAIChatCompletionUsage();
        openAIChatCompletionChunkResponse.usage.completionTokens = footer.completionTokens;
        openAIChatCompletionChunkResponse.usage.promptTokens = footer.promptTokens;
        openAIChatCompletionChunkResponse.usage.totalTokens = footer.totalTokens;
        return openAIChatCompletionChunkResponse;
    }

    /**
     * Usage-only chunk for a refused stream. It takes its token counts from the error result,
     * since no footer exists in that case.
     */
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIRefusalUsage(String model, String responseId, LLMClient.SimpleCompletionResponseOrError error) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        openAIChatCompletionChunkResponse.choices = Lists.newArrayList();
        openAIChatCompletionChunkResponse.usage = new OpenAIChatCompletionResponse.OpenAIChatCompletionUsage();
        openAIChatCompletionChunkResponse.usage.completionTokens = error.completionTokens;
        openAIChatCompletionChunkResponse.usage.promptTokens = error.promptTokens;
        openAIChatCompletionChunkResponse.usage.totalTokens = error.totalTokens;
        return openAIChatCompletionChunkResponse;
    }
    // Error Logic for OpenAI
    public static OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse convertToOpenAIRefusalChunk(String model, String responseId, LLMClient.SimpleCompletionResponseOrError error) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse openAIChatCompletionChunkResponse = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse();
        openAIChatCompletionChunkResponse.id = responseId;
        openAIChatCompletionChunkResponse.created = System.currentTimeMillis()/1000;
        openAIChatCompletionChunkResponse.model = model;
        openAIChatCompletionChunkResponse.object = "chat.completion.chunk";
        openAIChatCompletionChunkResponse.choices = new ArrayList<>();
        OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice choice = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice();
        choice.delta = new OpenAIChatCompletionResponse.OpenAIChatCompletionChunkDelta();
        choice.delta.role = "assistant";
        choice.delta.refusal = error.errorMessage;
        choice.index = 0;
        openAIChatCompletionChunkResponse.choices.add(choice);
        return openAIChatCompletionChunkResponse;
    }


    /**
     * Responses refusal delta event. The caller's response id is used as item_id, the error
     * message becomes the delta text, and no other event fields are set here.
     */
    public static OpenAIResponseResponse.OpenAIResponseRefusalDeltaEvent convertToOpenAIResponseRefusalDeltaEvent(String responseId, LLMClient.SimpleCompletionResponseOrError error){
        OpenAIResponseResponse.OpenAIResponseRefusalDeltaEvent event = new OpenAIResponseResponse.OpenAIResponseRefusalDeltaEvent();
        event.item_id = responseId;
        event.delta = error.errorMessage;
        return event;
    }
}
