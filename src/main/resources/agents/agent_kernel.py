"""Agent kernel: serves one version of an agent on localhost, as an OpenAI-compatible chat completion server.

Reads its settings as one JSON object on stdin: backendURL, projectKey, agentId, versionId, llmId, prompt,
maxIterations and tools ([{ref, name, description, parameters}]). Each POST /v1/chat/completions runs the
agent on the conversation, for the caller whose API ticket comes as the Bearer token: the prompt and the
conversation go to the agent's LLM through the backend's LLM mesh; each tool call the LLM makes is run by
the backend's agent tool invocation, and its output is fed back to the LLM, until the LLM answers. With
"stream": true the LLM's text comes as SSE chunks as the mesh streams it. The answer carries the agent's
trace. GET /stats gives the request counters. Prints "LISTENING <port>" once ready; SIGTERM stops the
kernel once its running requests end, and the end of its stdin (the backend is gone) at once.
"""
import json
import os
import signal
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CONF = json.loads(sys.stdin.readline())
TOOLS = {t["name"]: t for t in CONF.get("tools") or []}
STATS = {"active": 0, "successful": 0, "failed": 0, "cancelled": 0}
LOCK = threading.Lock()


def now():
    return time.strftime("%Y-%m-%dT%H:%M:%S", time.gmtime()) + "Z"


def backend(path, body, ticket):
    url = CONF["backendURL"] + "/publicapi/projects/" + urllib.parse.quote(CONF["projectKey"]) + path
    req = urllib.request.Request(url, data=json.dumps(body).encode("utf-8"), method="POST",
                                 headers={"Content-Type": "application/json", "x-dku-apiticket": ticket})
    try:
        return urllib.request.urlopen(req, timeout=300)
    except urllib.error.HTTPError as e:
        raise RuntimeError("%s answered HTTP %d: %s" % (path, e.code, e.read().decode("utf-8", "replace")[:500]))


def to_mesh_message(m):
    """An OpenAI chat message as the LLM mesh writes it."""
    content = m.get("content")
    if isinstance(content, list):
        content = "\n".join(p.get("text", "") for p in content if isinstance(p, dict) and p.get("type") == "text")
    if m.get("role") == "tool":
        return {"role": "tool", "toolOutputs": [{"callId": m.get("tool_call_id"), "output": content or ""}]}
    ret = {"role": m.get("role"), "content": content}
    if m.get("tool_calls"):
        ret["toolCalls"] = [dict(c, type="function") for c in m["tool_calls"]]
    return ret


def llm_settings():
    if not TOOLS:
        return {}
    return {"tools": [{"type": "function", "function": {"name": t["name"], "description": t.get("description") or "",
                                                        "parameters": t.get("parameters") or {"type": "object"}}}
                      for t in TOOLS.values()]}


def complete(conv, ticket, trace, usage):
    with backend("/llms/completions", {"llmId": CONF["llmId"], "queries": [{"messages": conv}], "settings": llm_settings()}, ticket) as r:
        resp = json.loads(r.read())["responses"][0]
    if resp.get("trace"):
        trace["children"].append(resp["trace"])
    if not resp.get("ok"):
        raise RuntimeError("The agent's LLM failed: %s" % resp.get("errorMessage"))
    usage[0] += resp.get("promptTokens") or 0
    usage[1] += resp.get("completionTokens") or 0
    return resp.get("text") or "", resp.get("toolCalls") or []


def stream(conv, ticket, usage, emit):
    """Streams the LLM's answer: its text goes to emit as it comes; tool calls are put together from their pieces."""
    text, calls, event = [], {}, None
    with backend("/llms/streamed-completion", {"llmId": CONF["llmId"], "query": {"messages": conv}, "settings": llm_settings()}, ticket) as r:
        for raw in r:
            line = raw.decode("utf-8").rstrip("\r\n")
            if line.startswith("event:"):
                event = line[6:].strip()
            elif line.startswith("data:"):
                data = json.loads(line[5:])
                if event == "completion-chunk":
                    if data.get("text"):
                        text.append(data["text"])
                        emit(data["text"])
                    for c in data.get("toolCalls") or []:
                        cur = calls.setdefault(c.get("index") or 0, {"type": "function", "function": {"name": None, "arguments": ""}})
                        cur["id"] = c.get("id") or cur.get("id")
                        f = c.get("function") or {}
                        cur["function"]["name"] = f.get("name") or cur["function"]["name"]
                        cur["function"]["arguments"] += f.get("arguments") or ""
                elif event == "completion-footer":
                    usage[0] += data.get("promptTokens") or 0
                    usage[1] += data.get("completionTokens") or 0
                elif event == "completion-refusal" or "errorMessage" in data:
                    raise RuntimeError("The agent's LLM failed: %s" % (data.get("errorMessage") or data.get("message")))
    return "".join(text), [calls[i] for i in sorted(calls)]


def invoke(call, ticket, trace):
    name = call["function"]["name"]
    tool = TOOLS.get(name)
    if tool is None:
        return "Error: no tool named %s" % name
    try:
        args = json.loads(call["function"].get("arguments") or "{}")
        body = {"input": {"input": args, "context": {"agentId": CONF["agentId"], "agentVersionId": CONF["versionId"], "toolCallId": call.get("id")}}}
        with backend("/agents/tools/%s/invocations" % urllib.parse.quote(tool["ref"]), body, ticket) as r:
            out = json.loads(r.read())
    except Exception as e:
        return "Error: %s" % e
    if out.get("trace"):
        trace["children"].append(out["trace"])
    return json.dumps(out.get("output"))


def run_agent(messages, ticket, emit=None):
    conv = [to_mesh_message(m) for m in messages if isinstance(m, dict)]
    if CONF.get("prompt"):
        conv.insert(0, {"role": "system", "content": CONF["prompt"]})
    trace = {"name": "DKU_AGENT_CALL", "begin": now(), "children": [],
             "attributes": {"agentId": CONF["agentId"], "agentVersionId": CONF["versionId"]}}
    usage = [0, 0]
    started = time.time()
    for _ in range(int(CONF.get("maxIterations") or 10)):
        text, calls = stream(conv, ticket, usage, emit) if emit else complete(conv, ticket, trace, usage)
        if not calls:
            trace["end"], trace["durationMs"] = now(), int((time.time() - started) * 1000)
            return text, usage, trace
        conv.append({"role": "assistant", "toolCalls": calls})
        conv.append({"role": "tool", "toolOutputs": [{"callId": c.get("id"), "output": invoke(c, ticket, trace)} for c in calls]})
    raise RuntimeError("The agent made more than %s LLM calls without answering" % CONF.get("maxIterations"))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send_json(self, status, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path.rstrip("/") != "/stats":
            return self.send_json(404, {"error": {"message": "Unknown path " + self.path}})
        with LOCK:
            self.send_json(200, dict(STATS))

    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send_json(404, {"error": {"message": "Unknown path " + self.path}})
        req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", "0"))) or b"{}")
        ticket = (self.headers.get("Authorization") or "").replace("Bearer ", "", 1)
        with LOCK:
            STATS["active"] += 1
        outcome = "failed"
        try:
            if req.get("stream"):
                outcome = self.answer_streamed(req, ticket)
            else:
                text, usage, trace = run_agent(req.get("messages") or [], ticket)
                self.send_json(200, {"id": "agent-%d" % time.time_ns(), "object": "chat.completion", "model": req.get("model"),
                                     "choices": [{"index": 0, "message": {"role": "assistant", "content": text}, "finish_reason": "stop"}],
                                     "usage": {"prompt_tokens": usage[0], "completion_tokens": usage[1], "total_tokens": sum(usage)},
                                     "trace": trace})
                outcome = "successful"
        except Exception as e:
            sys.stderr.write("agent request failed: %s\n" % e)
            if not req.get("stream"):
                self.send_json(500, {"error": {"message": str(e)}})
        finally:
            with LOCK:
                STATS["active"] -= 1
                STATS[outcome] += 1

    def answer_streamed(self, req, ticket):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Connection", "close")
        self.end_headers()
        self.close_connection = True

        def send(obj):
            self.wfile.write(("data: %s\n\n" % json.dumps(obj)).encode("utf-8"))
            self.wfile.flush()
        try:
            _, usage, _ = run_agent(req.get("messages") or [], ticket,
                                    lambda t: send({"choices": [{"index": 0, "delta": {"content": t}, "finish_reason": None}]}))
            send({"choices": [{"index": 0, "delta": {}, "finish_reason": "stop"}]})
            send({"choices": [], "usage": {"prompt_tokens": usage[0], "completion_tokens": usage[1], "total_tokens": sum(usage)}})
            self.wfile.write(b"data: [DONE]\n\n")
            self.wfile.flush()
            return "successful"
        except (BrokenPipeError, ConnectionResetError):
            return "cancelled"
        except Exception as e:
            send({"error": {"message": str(e)}})
            return "failed"

    def log_message(self, fmt, *args):
        sys.stderr.write("agent-kernel: " + (fmt % args) + "\n")


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 0), Handler)

    def stop(signum, frame):
        def wait_and_stop():
            while STATS["active"] > 0:
                time.sleep(0.1)
            server.shutdown()
        threading.Thread(target=wait_and_stop, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    threading.Thread(target=lambda: (sys.stdin.read(), os._exit(0)), daemon=True).start()
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
