/*
 * Holds one piece of extracted text with its section path. `build` stores the given list as it is,
 * without copying it.
 */
package com.daltetra.dip.docextraction.common.chunks;

import java.util.List;

/**
 * A piece of text of a document, with the titles of the sections it is in (outermost first), if known.
 */
public class TextChunk {
    public String text;
    public List<String> outline;

    public static TextChunk build(String text, List<String> outline) {
        TextChunk c = new TextChunk();
        c.text = text;
        c.outline = outline;
        return c;
    }
}
