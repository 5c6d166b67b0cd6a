#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible LLM provider (the remote API that the LLM mesh reaches through
generativeAISettings.openAICompatibleBaseURL or an LLM connection's params.url). It serves on localhost:
- GET /v1/models;
- chat messages may be lists of text and image_url parts: an image reads as a line telling its type and size;
- POST /v1/chat/completions: its "model" writes an extractive summary of the last user message: the
  lines that carry the message's most frequent words, in their order, within the max_tokens budget (in
  words). With "stream": true the answer comes as SSE chunks of a few words, then [DONE]. With tools
  (and tool_choice not "none"), when the last message is not a tool result, it calls the named tool or
  the first one, with each string parameter set to the user message's most frequent word. With
  "logprobs": true, each word of the answer comes as a token of log-probability 0, being copied;
- POST /v1/embeddings: hashed bag-of-words vectors (64 dimensions, L2-normalized) of each input;
- POST /v1/images/generations: PNG images whose colours and stripes come from a hash of the prompt;
- POST /v1/rerank: the documents ranked by the share of the query's words they hold.

Usage: python3 stubs/llm_provider.py --port 0 --models model-a,model-b
Prints "LISTENING <port>" once ready.
"""
import argparse
import base64
import hashlib
import json
import math
import re
import struct
import sys
import time
import zlib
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


def words(text):
    return [w.lower() for w in WORD.findall(text or "")]


def top_word(text):
    freq = Counter(w for w in words(text) if len(w) > 2 and w not in STOPWORDS)
    return sorted(freq.items(), key=lambda kv: (-kv[1], kv[0]))[0][0] if freq else ""


def embed(text, dims=64):
    vec = [0.0] * dims
    for w in words(text):
        h = int(hashlib.sha256(w.encode("utf-8")).hexdigest(), 16)
        vec[h % dims] += 1.0 if (h >> 8) % 2 == 0 else -1.0
    norm = math.sqrt(sum(v * v for v in vec)) or 1.0
    return [v / norm for v in vec]


def png(prompt, index, width, height):
    digest = hashlib.sha256(("%s#%d" % (prompt, index)).encode("utf-8")).digest()
    colours = [digest[i:i + 3] for i in range(0, 12, 3)]
    stripe = 4 + digest[12] % 12
    rows = b"".join(b"\x00" + b"".join(colours[((x + y) // stripe) % 4] for x in range(width)) for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def tool_call(tools, choice, user_text):
    names = [t.get("function", {}).get("name") for t in tools if t.get("type") == "function"]
    if isinstance(choice, dict):
        name = choice.get("function", {}).get("name")
    else:
        name = names[0] if names else None
    tool = next((t["function"] for t in tools if t.get("function", {}).get("name") == name), None)
    if tool is None:
        return None
    props = (tool.get("parameters") or {}).get("properties") or {}
    arg = top_word(user_text)
    args = {k: (arg if v.get("type", "string") == "string" else len(words(user_text))) for k, v in props.items()}
    return {"id": "call_%s" % hashlib.sha1((name + user_text).encode("utf-8")).hexdigest()[:12], "type": "function",
            "function": {"name": name, "arguments": json.dumps(args)}}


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
        path = self.path.rstrip("/")
        routes = {"/v1/chat/completions": self.chat, "/v1/embeddings": self.embeddings,
                  "/v1/images/generations": self.images, "/v1/rerank": self.rerank}
        if path not in routes:
            return self.error(404, "Unknown path " + self.path, "not_found")
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        except ValueError as e:
            return self.error(400, "Body is not JSON: %s" % e, "invalid_json")
        model = req.get("model")
        if model not in self.models:
            return self.error(404, "The model `%s` does not exist" % model, "model_not_found")
        routes[path](req, model)

    def embeddings(self, req, model):
        inputs = req.get("input")
        inputs = [inputs] if isinstance(inputs, str) else inputs
        if not isinstance(inputs, list) or not all(isinstance(i, str) for i in inputs):
            return self.error(400, "'input' must be a string or a list of strings", "invalid_input")
        dims = int(req.get("dimensions") or 64)
        tokens = sum(len(words(i)) for i in inputs)
        self.send_json(200, {"object": "list", "model": model,
                             "data": [{"object": "embedding", "index": n, "embedding": embed(i, dims)} for n, i in enumerate(inputs)],
                             "usage": {"prompt_tokens": tokens, "total_tokens": tokens}})

    def images(self, req, model):
        prompt = req.get("prompt")
        if not isinstance(prompt, str) or not prompt.strip():
            return self.error(400, "'prompt' is required", "invalid_prompt")
        width, height = (int(v) for v in (req.get("size") or "32x32").split("x"))
        n = int(req.get("n") or 1)
        data = [{"b64_json": base64.b64encode(png(prompt, i, width, height)).decode("ascii")} for i in range(n)]
        self.send_json(200, {"created": int(time.time()), "data": data,
                             "usage": {"input_tokens": len(words(prompt)), "output_tokens": 0}})

    def rerank(self, req, model):
        query, docs = req.get("query"), req.get("documents")
        if not isinstance(query, str) or not isinstance(docs, list):
            return self.error(400, "'query' and 'documents' are required", "invalid_rerank")
        qwords = set(words(query))
        scored = []
        for i, d in enumerate(docs):
            text = d if isinstance(d, str) else (d or {}).get("text", "")
            dwords = set(words(text))
            scored.append({"index": i, "relevance_score": len(qwords & dwords) / (len(qwords) or 1)})
        scored.sort(key=lambda r: (-r["relevance_score"], r["index"]))
        if req.get("top_n"):
            scored = scored[:int(req["top_n"])]
        tokens = len(qwords) + sum(len(words(d if isinstance(d, str) else "")) for d in docs)
        self.send_json(200, {"model": model, "results": scored, "usage": {"prompt_tokens": tokens}})

    def chat(self, req, model):
        messages = req.get("messages")
        if not isinstance(messages, list) or not messages:
            return self.error(400, "'messages' must be a non-empty list", "invalid_messages")
        users = [text_of(m.get("content")) for m in messages if isinstance(m, dict) and m.get("role") == "user"]
        if not users:
            return self.error(400, "No user message", "invalid_messages")
        max_words = int(req.get("max_tokens") or 256)
        prompt_tokens = sum(len(text_of(m.get("content")).split()) for m in messages if isinstance(m, dict))
        call = None
        if req.get("tools") and req.get("tool_choice") != "none" and messages[-1].get("role") != "tool":
            call = tool_call(req["tools"], req.get("tool_choice"), users[-1])
        if call:
            answer, finish, message = "", "tool_calls", {"role": "assistant", "content": None, "tool_calls": [call]}
        else:
            answer, cut = summarize(users[-1], max_words)
            finish, message = ("length" if cut else "stop"), {"role": "assistant", "content": answer}
        completion_tokens = len(answer.split()) + (len(call["function"]["arguments"].split()) if call else 0)
        usage = {"prompt_tokens": prompt_tokens, "completion_tokens": completion_tokens,
                 "total_tokens": prompt_tokens + completion_tokens}
        cid = "chatcmpl-%d" % time.time_ns()
        if req.get("stream"):
            return self.stream(cid, model, answer, call, finish,
                               usage if (req.get("stream_options") or {}).get("include_usage") else None)
        choice = {"index": 0, "message": message, "finish_reason": finish}
        if req.get("logprobs"):
            choice["logprobs"] = {"content": [{"token": w, "logprob": 0.0} for w in answer.split()]}
        self.send_json(200, {"id": cid, "object": "chat.completion", "created": int(time.time()), "model": model,
                             "choices": [choice], "usage": usage})

    def stream(self, cid, model, answer, call, finish, usage):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()

        def send(choices, extra=None):
            obj = {"id": cid, "object": "chat.completion.chunk", "created": int(time.time()), "model": model, "choices": choices}
            obj.update(extra or {})
            self.wfile.write(("data: %s\n\n" % json.dumps(obj)).encode("utf-8"))
            self.wfile.flush()
        parts = answer.split(" ")
        pieces = [" ".join(parts[i:i + 3]) + (" " if i + 3 < len(parts) else "") for i in range(0, len(parts), 3)] if answer else []
        for piece in pieces:
            send([{"index": 0, "delta": {"content": piece}, "finish_reason": None}])
        if call:
            args = call["function"]["arguments"]
            send([{"index": 0, "delta": {"tool_calls": [{"index": 0, "id": call["id"], "type": "function",
                                                         "function": {"name": call["function"]["name"], "arguments": ""}}]}}])
            for i in range(0, len(args), 8):
                send([{"index": 0, "delta": {"tool_calls": [{"index": 0, "function": {"arguments": args[i:i + 8]}}]}}])
        send([{"index": 0, "delta": {}, "finish_reason": finish}])
        if usage:
            send([], {"usage": usage})
        self.wfile.write(b"data: [DONE]\n\n")
        self.wfile.flush()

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
