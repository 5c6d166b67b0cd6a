/*
 * Turns a stream of upstream LLM completion chunks into Server-Sent Events shaped like the OpenAI
 * Responses streaming API, while building the matching final response object. processChunk sends
 * the created and in-progress events once, then routes reasoning artifacts, memory fragments, text
 * and function tool calls to one active item per kind. Each item is added to response.output and
 * announced when first seen, collects its deltas in a buffer, and is finished with done events.
 * processFooter closes open items and sends response.completed with usage, while handleRefusal
 * emits a finished refusal message and completes the response at once. Every event goes through
 * sendEvent, which stamps a sequence number starting at 0, and the active-item fields are plain
 * mutable state, so calls for one stream should arrive in order.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.Artifact;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SourceItem;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.server.api.openai.OpenAIResponseResponse.*;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.collections4.CollectionUtils;

public class OpenAIResponsesStreamingManager {
	/**
	 * Pairs an output item with its position in response.output and a buffer of streamed deltas;
	 * the buffered text becomes the item's final text or arguments only when the item is closed.
	 */
	private static class ActiveStreamItem<T extends OpenAIResponseOutput> {
		final T item;
		final int outputIndex;
		final StringBuilder contentBuffer;
		
		public ActiveStreamItem(T item, int outputIndex) {
			this.item = item;
			this.outputIndex = outputIndex;
			this.contentBuffer = new StringBuilder();
		}	
		
		public String getId() {
			return item.id;
		}
		
		/**
		 * Null deltas are skipped, so the finalized content never contains the word "null".
		 */
		public void append(String delta) {
			if (delta != null) {
				contentBuffer.append(delta);
			}
		}
		
		public String finalizeContent() {
			return contentBuffer.toString();
		}
	}
	
	private final MiniSSEEmitter eventEmitter;
	/**
	 * The same object is attached to the created, in-progress and completed events, so each event
	 * serializes whatever state it has at the moment it is sent.
	 */
	public final OpenAIResponseResponse response;
	
	/**
	 * At most one open item of each kind; null means that kind has no open item. Opening one kind
	 * does not close another, so reasoning and text can both be open until the footer.
	 */
	private ActiveStreamItem<OpenAIResponseOutputReasoning> activeReasoningItem;
	private ActiveStreamItem<OpenAIResponseMessage> activeTextItem;
	private ActiveStreamItem<OpenAIResponseOutputFunctionCall> activeToolItem;
	
	// Track the upstream tool call index for multi-tool disambiguation
	private Integer activeToolCallIndex;

	/**
	 * getAndIncrement gives 0 to the first event, 1 to the second, and so on, across every event
	 * type.
	 */
	private final AtomicInteger sequenceNumber = new AtomicInteger(0);
	
	/**
	 * Guards the created and in-progress events so each is sent at most once per stream.
	 */
	private boolean responseStarted = false;

	public OpenAIResponsesStreamingManager(MiniSSEEmitter eventEmitter, String responseId, String model) {
		this.eventEmitter = eventEmitter;
		
		this.response = new OpenAIResponseResponse();		
		this.response.id = responseId;
		// Integer division of milliseconds gives whole seconds since the epoch, e.g. 1700000000123
		// becomes 1700000000.
		this.response.createdAt = System.currentTimeMillis() / 1000;
		this.response.model = model;
		this.response.output = new ArrayList<>();
	}	
	
	/**
	 * Within one chunk the order is fixed: reasoning artifacts, then the memory fragment, then
	 * text, then tool calls, so a chunk carrying both reasoning and text opens the reasoning item
	 * first and it gets the lower output index.
	 */
	public void processChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
		ensureResponseStarted();
		
		if (CollectionUtils.isNotEmpty(chunk.artifacts)) {
			for (Artifact artifact : chunk.artifacts) {
				// Artifacts of any other type are ignored.
				if (Objects.equals(artifact.type, "REASONING")) {
					ensureReasoningStarted();
					streamReasoningDelta(artifact);
				}
			}
		}
		
		if (chunk.memoryFragment != null && chunk.memoryFragment.llmReasoning != null) {
			// Keep the whole memory fragment as the reasoning item's encrypted content
			ensureReasoningStarted();
			// Each later fragment overwrites this field, so the last fragment seen is what the
			// reasoning item carries.
			activeReasoningItem.item.encryptedContent = JSON.json(chunk.memoryFragment);
		}
		
		if (chunk.text != null) {
			ensureTextItemStarted();
			activeTextItem.append(chunk.text);
			
			OpenAIResponseTextDeltaStreamEvent event = new OpenAIResponseTextDeltaStreamEvent();
			event.output_index = activeTextItem.outputIndex;
			// Index 0 matches the single text part that ensureTextItemStarted puts into the
			// message.
			event.content_index = 0;
			event.item_id = activeTextItem.getId();
			event.delta = chunk.text;
			sendEvent(event);

		}

		if (chunk.toolCalls != null) {
			for (LLMClient.AbstractToolCall toolCall : chunk.toolCalls) {
				// Tool calls that are not function calls are dropped.
				if (toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
					processToolCallChunk(functionToolCall);
				}
			}
		}			
	}
	
	private void processToolCallChunk(LLMClient.FunctionToolCall functionToolCall) throws Exception {
		// The chunk is:
		// - Part of a streaming sequence if it has an 'index' (may be the start if 'id' is also present)
		// - A one-shot tool call if it has no 'index' and no 'id'
		
		if (functionToolCall.index == null && functionToolCall.id == null) {
			// One-Shot tool call
			handleOneShotToolCall(functionToolCall);
			return;
		}

		// The first branch returns when both are null, so at least one is set here, e.g. id
		// "call_a" gives "call_a", while id null with index 2 gives "2".
		String upstreamCallId = functionToolCall.id != null ? functionToolCall.id : functionToolCall.index.toString();

		// Check if we need to start a new stream item:
		// - No active stream
		// - We are disambiguating a multi-tool (different function id or upstream index)
		if (activeToolItem != null && ! isSameToolCall(functionToolCall, upstreamCallId)) {
			endActiveToolCall();
		}
		
		if (activeToolItem == null) {
			startStreamToolCall(functionToolCall, upstreamCallId);
		} 
		
		// Append arguments
		if (StringUtils.isNotEmpty(functionToolCall.function.arguments)) {
			activeToolItem.append(functionToolCall.function.arguments);
			
			OpenAIResponseFunctionCallArgumentsDeltaEvent delta = new OpenAIResponseFunctionCallArgumentsDeltaEvent();
			delta.output_index = activeToolItem.outputIndex;
			delta.item_id = activeToolItem.getId();
			delta.delta = functionToolCall.function.arguments;
			
			
			sendEvent(delta);
		}
		
		// The name is only overwritten by a non-blank value, so continuation chunks without a name
		// keep the one already set.
		if (StringUtils.isNotBlank(functionToolCall.function.name)) {
			activeToolItem.item.name = functionToolCall.function.name;
		}
	}
	
	private void startStreamToolCall(LLMClient.FunctionToolCall toolCall, String upstreamId) throws Exception {
		OpenAIResponseOutputFunctionCall item = new OpenAIResponseOutputFunctionCall();
		// The item id is generated locally, while callId keeps the upstream id or the stringified
		// index so the client can link results back.
		item.id = "fc_" + SecretKeyGenerator.generateSmall();
		item.callId = upstreamId;
		item.status = "in_progress";
		item.name = toolCall.function.name;
		item.arguments = "";
		
		int index = addNewOutputItemToResponse(item);
		
		activeToolItem = new ActiveStreamItem<>(item, index);
		// Kept so later chunks carrying only an index can be matched by isSameToolCall.
		activeToolCallIndex = toolCall.index;
	}

	private void endActiveToolCall() throws Exception {
		// no-op
		if (activeToolItem == null) return;

		// The buffered arguments replace the empty string set when the stream item started.
		String finalArgs = activeToolItem.finalizeContent();
		activeToolItem.item.arguments = finalArgs;
		
		OpenAIResponseFunctionCallArgumentsDoneEvent argsDone = new OpenAIResponseFunctionCallArgumentsDoneEvent();
		argsDone.output_index = activeToolItem.outputIndex;
		argsDone.item_id = activeToolItem.getId();
		argsDone.name = activeToolItem.item.name;
		argsDone.arguments = finalArgs;
		sendEvent(argsDone);
		
		activeToolItem.item.status = "completed";
		
		OpenAIResponsesOutputItemDoneEvent itemDone = new OpenAIResponsesOutputItemDoneEvent();
		itemDone.output_index = activeToolItem.outputIndex;
		itemDone.item = activeToolItem.item;
		sendEvent(itemDone);
		
		activeToolItem = null;
		activeToolCallIndex = null;
	}	


	/**
	 * No argument delta events are sent; the client gets only the added and done events for an
	 * item that is already complete, and a fresh callId is generated because the upstream gave
	 * none.
	 */
	private void handleOneShotToolCall(LLMClient.FunctionToolCall functionToolCall) throws Exception {
		OpenAIResponseOutputFunctionCall item = new OpenAIResponseOutputFunctionCall();
		item.id = "fc_" + SecretKeyGenerator.generateSmall();
		item.callId = "call_" + SecretKeyGenerator.generateSmall();
		item.arguments = functionToolCall.function.arguments;
		item.name = functionToolCall.function.name;
		item.status = "completed";


		int index = addNewOutputItemToResponse(item);

		OpenAIResponsesOutputItemDoneEvent done = new OpenAIResponsesOutputItemDoneEvent();
		done.output_index = index;
		done.item = item;

		sendEvent(done);
	}

	/**
	 * An id match is checked first, then the index; for example a chunk with id null and index 0
	 * matches an item opened with index 0, while any chunk lacking both a matching id and an index
	 * on both sides is treated as a new call.
	 */
	private boolean isSameToolCall(LLMClient.FunctionToolCall functionToolCall, String upstreamCallId) {
		if (activeToolItem == null) return false;

		// A matching tool call id takes priority
		if (functionToolCall.id != null && Objects.equals(activeToolItem.item.callId, upstreamCallId)) {
			return true;
		}
		// Next fallback to the upstream index
		if (functionToolCall.index != null && activeToolCallIndex != null) {
			return Objects.equals(functionToolCall.index, activeToolCallIndex);
		}

		// Otherwise treat it as a different call
		return false;
	}


	private void ensureTextItemStarted() throws Exception {
		if (activeTextItem == null) {
			OpenAIResponseMessage item = new OpenAIResponseMessage();
			item.id = "rs_" + SecretKeyGenerator.generateSmall();
			item.status = "in_progress";
			item.content = new ArrayList<>();
			
			// An empty placeholder part; endActiveText later replaces its text with the full
			// buffered content.
			OpenAIResponseOutputText textPart = new OpenAIResponseOutputText();
			textPart.text = "";
			item.content.add(textPart);
			
			int index = addNewOutputItemToResponse(item);
			
			activeTextItem = new ActiveStreamItem<>(item, index);
		
			// Sent after the output item is added, so the client already knows the output index it
			// refers to.
			OpenAIResponseContentPartAdded partAdded = new OpenAIResponseContentPartAdded();
			partAdded.content_index = 0;
			partAdded.output_index = index;
			partAdded.item_id = item.id;
			
			sendEvent(partAdded);
		}
		
	}
	
	/**
	 * Sends, in order, text done, content part done and output item done, then clears the slot so
	 * a later text chunk would open a new message.
	 */
	private void endActiveText() throws Exception {
		if (activeTextItem == null) {
			return;
		}
		
		String finalContent = activeTextItem.finalizeContent();
		
		// The final text is written back only when the first content part is an output-text part.
		if (!activeTextItem.item.content.isEmpty()) {
			if (activeTextItem.item.content.get(0) instanceof OpenAIResponseOutputText textPart) {
				textPart.text = finalContent;
			}
		}
		
		OpenAIResponseTextDoneEvent textDone = new OpenAIResponseTextDoneEvent();
		textDone.output_index = activeTextItem.outputIndex;
		textDone.content_index = 0;
		textDone.item_id = activeTextItem.getId();
		textDone.text = finalContent;
		sendEvent(textDone);
		
		OpenAIResponseContentPartDone partDone = new OpenAIResponseContentPartDone();
		partDone.content_index = 0;
		partDone.output_index = activeTextItem.outputIndex;
		partDone.item_id = activeTextItem.getId();
		sendEvent(partDone);
		
		activeTextItem.item.status = "completed";
		
		
		OpenAIResponsesOutputItemDoneEvent itemDone = new OpenAIResponsesOutputItemDoneEvent();
		itemDone.output_index = activeTextItem.outputIndex;
		itemDone.item = activeTextItem.item;
		sendEvent(itemDone);

		activeTextItem = null;
	}

	/**
	 * Follows the same pattern as the text item, with one summary part at index 0 standing in for
	 * the content part.
	 */
	private void ensureReasoningStarted() throws Exception {
		if (activeReasoningItem == null) {
			OpenAIResponseOutputReasoning item = new OpenAIResponseOutputReasoning();
			item.id = "rs_" + SecretKeyGenerator.generateSmall();
			item.status = "in_progress";
			item.summary = new ArrayList<>();
			
			var summary = new OpenAIResponseOutputReasoningSummary();
			summary.text = "";
			item.summary.add(summary);
			
			int index = addNewOutputItemToResponse(item);
			
			activeReasoningItem = new ActiveStreamItem<>(item, index);
		
			OpenAIResponseReasoningSummaryPartAddedEvent added = new OpenAIResponseReasoningSummaryPartAddedEvent();
			added.output_index = index;
			added.summary_index = 0;
			added.item_id = item.id;
			added.part = new OpenAIResponseReasoningSummaryPart();
			added.part.text = "";
			
			sendEvent(added);
		}
	}
	
	/**
	 * Requires ensureReasoningStarted to have run, since activeReasoningItem is used directly.
	 * Only TEXT parts are joined, e.g. parts TEXT "a", then another type, then TEXT "b" give the
	 * delta "ab".
	 */
	private void streamReasoningDelta(Artifact artifact) throws Exception {
		// Extract only text parts
		if (CollectionUtils.isEmpty(artifact.parts)) return;
		StringBuilder sb = new StringBuilder();
		for (SourceItem item : artifact.parts) {
			if ("TEXT".equals(item.type)) {
				 sb.append(item.text);

			}
		}
		
		var delta = sb.toString();
		// A chunk whose text parts are all empty produces no delta event.
		if (StringUtils.isNotEmpty(delta)) {
			activeReasoningItem.append(delta);
			
			OpenAIResponseReasoningSummaryTextDeltaEvent event = new OpenAIResponseReasoningSummaryTextDeltaEvent();
			event.output_index = activeReasoningItem.outputIndex;
			event.summary_index = 0;
			event.item_id = activeReasoningItem.getId();
			event.delta = delta;
			
			sendEvent(event);
		}
	}

	/**
	 * Sends summary text done, summary part done and output item done, each with the full buffered
	 * text where it applies.
	 */
	private void endActiveReasoning() throws Exception {
		if (activeReasoningItem == null) {
			return;
		}
						
		String fullText = activeReasoningItem.finalizeContent();
		if (!activeReasoningItem.item.summary.isEmpty()) {
			var summary = activeReasoningItem.item.summary.get(0);
			summary.text = fullText;
		}
		
		OpenAIResponseReasoningSummaryTextDoneEvent textDone = new OpenAIResponseReasoningSummaryTextDoneEvent();
		textDone.output_index = activeReasoningItem.outputIndex;
		textDone.summary_index = 0;
		textDone.item_id = activeReasoningItem.getId();
		textDone.text = fullText;
		
		sendEvent(textDone);

		OpenAIResponseReasoningSummaryPartDoneEvent partDone = new OpenAIResponseReasoningSummaryPartDoneEvent();
		partDone.output_index = activeReasoningItem.outputIndex;
		partDone.summary_index = 0;
		partDone.item_id = activeReasoningItem.getId();
		OpenAIResponseReasoningSummaryPart part = new OpenAIResponseReasoningSummaryPart();
		part.text = fullText;
		partDone.part = part;
		
		sendEvent(partDone);

		activeReasoningItem.item.status = "completed";
		
		OpenAIResponsesOutputItemDoneEvent itemDone = new OpenAIResponsesOutputItemDoneEvent();
		itemDone.output_index = activeReasoningItem.outputIndex;
		itemDone.item = activeReasoningItem.item;
		sendEvent(itemDone);
		
		activeReasoningItem = null;
	}
	
	/**
	 * Items are closed in a fixed order: reasoning, then text, then tool call. All done events are
	 * sent before response.completed. Items the stream never opened are not closed, so the output
	 * holds the same items as a response without streaming.
	 */
	public void processFooter(StreamedCompletionResponseFooter footer) throws Exception {
		// Close any open streams
		endActiveReasoning();
		endActiveText();
		endActiveToolCall();
				
		OpenAIResponseCompletedStreamEvent completed = new OpenAIResponseCompletedStreamEvent();		
        
		// Update the usage
        this.response.usage = new OpenAIResponseUsage();
        if (footer.totalUsage != null) {
        	this.response.usage.inputTokens = footer.totalUsage.promptTokens;
        	this.response.usage.outputTokens = footer.totalUsage.completionTokens;
        	this.response.usage.totalTokens = footer.totalUsage.totalTokens;
        }
        completed.response = response;
        sendEvent(completed);
	}


	/**
	 * Called lazily from processChunk and handleRefusal, so the opening events precede the first
	 * item event.
	 */
	private void ensureResponseStarted() throws Exception {
		if (!responseStarted) {
			OpenAIResponseCreatedStreamEvent created = new OpenAIResponseCreatedStreamEvent();
			created.response = response;
			sendEvent(created);
			
			OpenAIResponseInProgressStreamEvent prog = new OpenAIResponseInProgressStreamEvent();
			prog.response = response;
			sendEvent(prog);
			
			responseStarted = true;
		}
	}


	/**
	 * The output index is the list size taken before the add, so the first item gets 0 and the
	 * second gets 1; the event is sent after the item is already in the output list.
	 */
	private int addNewOutputItemToResponse(OpenAIResponseOutput item) throws Exception {
		OpenAIResponsesOutputItemAddedEvent event = new OpenAIResponsesOutputItemAddedEvent();
		event.output_index = response.output.size();
		event.item = item;
		
		response.output.add(item);
		sendEvent(event);	
		return event.output_index;
	}


	/**
	 * Builds a message that is complete from the start, holding one refusal part at content index
	 * 0, then sends added, refusal done, part done and item done events, and finishes the response
	 * without waiting for a footer.
	 */
	public void handleRefusal(SimpleCompletionResponseOrError scre) throws Exception {
		ensureResponseStarted();

		OpenAIResponseMessage item = new OpenAIResponseMessage();
		item.id = "rs_" + SecretKeyGenerator.generateSmall();
		item.status = "completed";
		item.content = new ArrayList<>();
		
		OpenAIResponseOutputRefusal openAIResponseOutputRefusal = new OpenAIResponseOutputRefusal();
		openAIResponseOutputRefusal.refusal = scre.errorMessage;
		item.content.add(openAIResponseOutputRefusal);
		
		var idx = addNewOutputItemToResponse(item);

		OpenAIResponseContentPartAdded partAdded = new OpenAIResponseContentPartAdded();
		partAdded.content_index = 0;
		partAdded.output_index = idx;
		partAdded.item_id = item.id;
		sendEvent(partAdded);
	
		OpenAIResponseRefusalDoneEvent refusalDone = new OpenAIResponseRefusalDoneEvent();
		refusalDone.output_index = idx;
		refusalDone.refusal = scre.errorMessage;
		refusalDone.item_id = item.id;
		refusalDone.content_index = 0;
		sendEvent(refusalDone);
		
		OpenAIResponseContentPartDone partDone = new OpenAIResponseContentPartDone();
		partDone.content_index = 0;
		partDone.output_index = idx;
		partDone.item_id = item.id;
		sendEvent(partDone);
		
		OpenAIResponsesOutputItemDoneEvent itemDone = new OpenAIResponsesOutputItemDoneEvent();
		itemDone.output_index = idx;
		itemDone.item = item;
		sendEvent(itemDone);
		
		// Complete the response immediately
		OpenAIResponseCompletedStreamEvent completed = new OpenAIResponseCompletedStreamEvent();		
        // Update the usage
        this.response.usage = new OpenAIResponseUsage();
        // Usage comes from the refusal result rather than from a footer.
        if (scre.totalUsage != null) {
        	this.response.usage.inputTokens = scre.totalUsage.promptTokens;
        	this.response.usage.outputTokens = scre.totalUsage.completionTokens;
        	this.response.usage.totalTokens = scre.totalUsage.totalTokens;
        }
        completed.response = response;
        sendEvent(completed);       		
	}
    

    private void sendEvent(OpenAIResponseStreamEvent event) throws Exception {
    	// The number is assigned here, just before serialization, so numbers follow the exact send
    	// order.
    	event.sequence_number = sequenceNumber.getAndIncrement();
    	
        this.eventEmitter.sendEventWithData(null, JSON.json(event), false);        
    }
    
    

}
