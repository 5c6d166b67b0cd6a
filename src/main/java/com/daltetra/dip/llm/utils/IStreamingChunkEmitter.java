/*
 * The callback contract of a streamed completion: initSuccess once, then the chunks, then one
 * footer. The optional hooks default to doing nothing.
 */
package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;

/**
 * Where the chunks of a streamed completion go, then its footer.
 */
public interface IStreamingChunkEmitter {
    /** The query passed the guardrails and the stream starts. */
    default void initSuccess() throws Exception {
    }

    /**
     * If this throws, LLMMeshStreamClient drops the later chunks and skips the footer.
     */
    void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception;

    void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception;

    /** A progress message of a model whose streaming is emulated, not part of the answer. */
    default void emitEmulateStreamingInfoChunk(String message) throws Exception {
    }

    /** What closes the running query when the receiver goes away. */
    default void setInterruptCallback(AutoCloseable closeable) {
    }
}
