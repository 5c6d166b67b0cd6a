/*
 * Holds the raw output of the vision-model prompt for a page range.
 */
package com.daltetra.dip.docextraction.common.chunks;

/**
 * What the vision LLM answered for a window of pages (numbered from 1, both ends included).
 */
public class VlmExtractionChunk {
    public int firstPage;
    public int lastPage;
    public String promptOutput;
}
