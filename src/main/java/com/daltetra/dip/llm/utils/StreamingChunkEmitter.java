/*
 * Writes each part of a streamed completion to a MiniSSEEmitter as one named event, whose data is
 * the object serialised to JSON. initSuccess and the other optional hooks keep their empty
 * defaults.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.streaming.endpoints.httpsse.MiniSSEEmitter;
import com.daltetra.dip.utils.JSON;

/**
 * Sends a streamed completion as server-sent events in the native format: one {@code completion-chunk}
 * event per chunk, then one {@code completion-footer} event (finish reason and usage); a refusal is
 * one {@code completion-refusal} event.
 */
public class StreamingChunkEmitter implements IStreamingChunkEmitter {
    /**
     * Supplied by the caller; nothing in this class closes it.
     */
    protected final MiniSSEEmitter miniSSEEmitter;

    public StreamingChunkEmitter(MiniSSEEmitter miniSSEEmitter) {
        this.miniSSEEmitter = miniSSEEmitter;
    }

    @Override
    public void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
        miniSSEEmitter.sendEventWithData("completion-chunk", JSON.json(chunk), false);
    }

    @Override
    public void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
        miniSSEEmitter.sendEventWithData("completion-footer", JSON.json(footer), false);
    }

    public void handleRefusalStreamingMode(String llmId, LLMClient.SimpleCompletionResponseOrError scre) throws Exception {
        // The whole refusal response, message included, is serialised as the event data.
        miniSSEEmitter.sendEventWithData("completion-refusal", JSON.json(scre), false);
    }
}
