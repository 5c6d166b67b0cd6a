package com.daltetra.dip.llm.utils;

import com.daltetra.dip.llm.online.LLMClient;

/**
 * Where the chunks of a streamed completion go, then its footer.
 */
public interface IStreamingChunkEmitter {
    void emitCompletionChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception;

    void emitCompletionFooter(LLMClient.StreamedCompletionResponseFooter footer) throws Exception;
}
