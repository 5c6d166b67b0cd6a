/*
 * Result holder for text extraction: either `ok` with its chunks, or a serialized error.
 */
package com.daltetra.dip.docextraction.common;

import java.util.List;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.docextraction.common.chunks.TextChunk;

/**
 * Text chunks extracted from a document ({@code ok}), or the error that stopped the extraction.
 */
public class TextExtractionResponseOrError {
    public boolean ok;
    public List<TextChunk> chunks;
    public SerializedError error;

    public static TextExtractionResponseOrError fromSuccess(List<TextChunk> chunks) {
        TextExtractionResponseOrError r = new TextExtractionResponseOrError();
        r.ok = true;
        r.chunks = chunks;
        return r;
    }

    /**
     * `ok` stays false and `chunks` stays null, so readers must check `ok` before reading
     * `chunks`.
     */
    public static TextExtractionResponseOrError fromError(Throwable e) {
        TextExtractionResponseOrError r = new TextExtractionResponseOrError();
        r.error = new SerializedError(e, false);
        return r;
    }
}
