#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible LLM provider (the remote API that the LLM mesh reaches through
generativeAISettings.openAICompatibleBaseURL). It serves GET /v1/models and POST /v1/chat/completions
on localhost (messages may be lists of text and image_url parts; an image reads as a line telling its type
and size). Its "model" writes an extractive summary of the last user message: the lines that
carry the message's most frequent words, in their order, within the max_tokens budget (in words).

Usage: python3 stubs/llm_provider.py --port 0 --models model-a,model-b
Prints "LISTENING <port>" once ready.
"""
import argparse
import base64
import json
import re
import struct
import sys
import time
from collections import Counter
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STOPWORDS = {"the", "and", "for", "with", "this", "that", "from", "are", "was", "were", "has", "have",
             "you", "your", "its", "his", "her", "our", "their", "into", "yet", "not", "but", "all"}
WORD = re.compile(r"[A-Za-z0-9_]+")


def describe_image(url):
    """A line on an image part: its type and, for an inline PNG, its size read from its header."""
    m = re.match(r"data:(image/[^;]+);base64,(.*)$", url or "", re.S)
    if not m:
        return "Image at %s." % url
    data = base64.b64decode(m.group(2))
    if data[:8] == b"\x89PNG\r\n\x1a\n" and len(data) >= 24:
        w, h = struct.unpack(">II", data[16:24])
        return "Image %s of %dx%d pixels." % (m.group(1), w, h)
    return "Image %s of %d bytes." % (m.group(1), len(data))


def text_of(content):
    if isinstance(content, str):
        return content
    if isinstance(content, list):
        return "\n".join(describe_image((p.get("image_url") or {}).get("url")) if p.get("type") == "image_url"
                         else p.get("text", "") for p in content if isinstance(p, dict))
    return ""


def summarize(text, max_words):
    lines = [l.strip().lstrip("-*").strip() for l in text.splitlines()]
    lines = [l for l in lines if l]
    freq = Counter(w.lower() for l in lines for w in WORD.findall(l)
                   if len(w) > 2 and w.lower() not in STOPWORDS)
    scored = []
    for i, l in enumerate(lines):
        words = [w.lower() for w in WORD.findall(l)]
        score = sum(freq[w] for w in words) / (len(words) ** 0.5 or 1)
        scored.append((score, i))
    kept, used = set(), 0
    for score, i in sorted(scored, key=lambda s: (-s[0], s[1])):
        n = len(lines[i].split())
        if used + n <= max_words:
            kept.add(i)
            used += n
    out = " ".join(l if l.endswith((".", ":", ";")) else l + "." for i, l in enumerate(lines) if i in kept)
    return out, len(kept) < len(lines)


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # One request a connection: clients must not reuse it once answered.
        self.send_header("Connection", "close")
        super().end_headers()

    models = []

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def error(self, status, message, code):
        self.send_json(status, {"error": {"message": message, "type": "invalid_request_error", "code": code}})

    def do_GET(self):
        if self.path.rstrip("/") == "/v1/models":
            self.send_json(200, {"object": "list", "data": [
                {"id": m, "object": "model", "created": 0, "owned_by": "stand-in"} for m in self.models]})
        else:
            self.error(404, "Unknown path " + self.path, "not_found")

    def do_POST(self):
        if self.path.rstrip("/") != "/v1/chat/completions":
            return self.error(404, "Unknown path " + self.path, "not_found")
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError as e:
            return self.error(400, "Body is not JSON: %s" % e, "invalid_json")
        model = req.get("model")
        if model not in self.models:
            return self.error(404, "The model `%s` does not exist" % model, "model_not_found")
        messages = req.get("messages")
        if not isinstance(messages, list) or not messages:
            return self.error(400, "'messages' must be a non-empty list", "invalid_messages")
        users = [text_of(m.get("content")) for m in messages if isinstance(m, dict) and m.get("role") == "user"]
        if not users:
            return self.error(400, "No user message", "invalid_messages")
        max_words = int(req.get("max_tokens") or 256)
        answer, cut = summarize(users[-1], max_words)
        prompt_tokens = sum(len(text_of(m.get("content")).split()) for m in messages if isinstance(m, dict))
        completion_tokens = len(answer.split())
        self.send_json(200, {
            "id": "chatcmpl-%d" % time.time_ns(),
            "object": "chat.completion",
            "created": int(time.time()),
            "model": model,
            "choices": [{"index": 0, "message": {"role": "assistant", "content": answer},
                         "finish_reason": "length" if cut else "stop"}],
            "usage": {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                      "total_tokens": prompt_tokens + completion_tokens},
        })

    def log_message(self, fmt, *args):
        sys.stderr.write("llm-stand-in: " + (fmt % args) + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--models", required=True, help="comma-separated model ids to serve")
    args = ap.parse_args()
    Handler.models = [m.strip() for m in args.models.split(",") if m.strip()]
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
