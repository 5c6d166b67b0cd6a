/*
 * Formats each call into one server-sent event block and writes it straight to the servlet's
 * output stream. Each block is flushed at once so the client gets events as they are sent. The
 * constructor sets the headers only once, and close only flushes the response buffer.
 */
package com.daltetra.dip.streaming.endpoints.httpsse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jakarta.servlet.http.HttpServletResponse;

/**
 * Writes server-sent events on an HTTP answer: {@code event: <name>} (when named) and one
 * {@code data:} line per line of data, then a blank line; each event is flushed at once. Several
 * emitters on the same answer write to the same stream, in the order they are called.
 */
public class MiniSSEEmitter implements AutoCloseable {
    private final HttpServletResponse resp;

    /** Sets the event-stream headers unless the answer is already committed; {@code compress} is not supported and ignored. */
    public MiniSSEEmitter(HttpServletResponse resp, boolean compress) {
        this.resp = resp;
        if (!resp.isCommitted()) {
            resp.setContentType("text/event-stream");
            resp.setCharacterEncoding("UTF-8");
            resp.setHeader("Cache-Control", "no-cache");
            resp.setHeader("X-Accel-Buffering", "no");
        }
    }

    /** Sends one event; with {@code last}, the answer is ended after it. */
    public synchronized void sendEventWithData(String eventName, String data, boolean last) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (eventName != null) sb.append("event: ").append(eventName).append('\n');
        // Splitting with limit -1 keeps trailing empty strings, so data "a\nb\n" gives three data
        // lines (a, b and an empty one). Null or empty data still sends a single empty data line.
        for (String line : (data == null ? "" : data).split("\n", -1)) {
            sb.append("data: ").append(line).append('\n');
        }
        sb.append('\n');
        OutputStream out = resp.getOutputStream();
        out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
        if (last) close();
    }

    @Override
    public void close() throws IOException {
        // Flushes what the container still buffers and commits the response; nothing here closes
        // the output stream.
        resp.flushBuffer();
    }
}
