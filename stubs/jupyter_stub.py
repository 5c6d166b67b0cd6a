#!/usr/bin/env python3
"""Stand-in for a Jupyter server, for tests on a machine without one.

It speaks the parts of the Jupyter REST API that the backend calls, keeping sessions and kernels in
memory: `GET /api/kernelspecs` (the kernels given with --kernel NAME=LANGUAGE, default python3=python),
`GET /api/kernels`, `GET|POST /api/sessions` and `DELETE /api/sessions/<id>` (which shuts the session's
kernel down). A POST to /api/sessions with `{"path", "name", "type",
"kernel": {"name"}}` opens a session on that path (or answers the one already open on it) with a new
kernel of that name. Kernels here run no code: they are records, idle, with their last activity time.

Usage: python3 stubs/jupyter_stub.py --port 0 [--kernel NAME=LANGUAGE]...
Prints "LISTENING <port>" once ready.
"""
import argparse
import json
import sys
import threading
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

kernelspecs = {}
kernels = {}
sessions = {}
lock = threading.Lock()


def now():
    return datetime.now(timezone.utc).isoformat().replace("+00:00", "Z")


def start_kernel(name):
    if name not in kernelspecs:
        raise KeyError("No such kernel named " + str(name))
    k = {"id": str(uuid.uuid4()), "name": name, "last_activity": now(), "execution_state": "idle", "connections": 0}
    kernels[k["id"]] = k
    return k


class Handler(BaseHTTPRequestHandler):
    def answer(self, status, obj=None):
        body = b"" if obj is None else json.dumps(obj).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def parts(self):
        return [p for p in self.path.split("?")[0].split("/") if p]

    def do_GET(self):
        p = self.parts()
        with lock:
            if p == ["api", "kernelspecs"]:
                return self.answer(200, {"default": next(iter(kernelspecs)), "kernelspecs": kernelspecs})
            if p == ["api", "kernels"]:
                return self.answer(200, list(kernels.values()))
            if p == ["api", "sessions"]:
                return self.answer(200, list(sessions.values()))
        self.answer(404, {"message": "Not found"})

    def do_POST(self):
        p = self.parts()
        req = self.body()
        with lock:
            try:
                if p == ["api", "sessions"]:
                    for s in sessions.values():
                        if s["path"] == req.get("path"):
                            return self.answer(201, s)
                    kernel = start_kernel((req.get("kernel") or {}).get("name") or next(iter(kernelspecs)))
                    s = {"id": str(uuid.uuid4()), "path": req.get("path"), "name": req.get("name", ""),
                         "type": req.get("type", "notebook"), "kernel": kernel}
                    sessions[s["id"]] = s
                    return self.answer(201, s)
            except KeyError as e:
                return self.answer(400, {"message": str(e)})
        self.answer(404, {"message": "Not found"})

    def do_DELETE(self):
        p = self.parts()
        with lock:
            if p[:2] == ["api", "sessions"] and len(p) == 3 and p[2] in sessions:
                kernels.pop(sessions.pop(p[2])["kernel"]["id"], None)
                return self.answer(204)
        self.answer(404, {"message": "Not found"})

    def log_message(self, fmt, *args):
        sys.stderr.write("jupyter_stub: " + (fmt % args) + "\n")


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--kernel", action="append", default=[])
    a = ap.parse_args()
    for k in a.kernel or ["python3=python"]:
        name, _, language = k.partition("=")
        kernelspecs[name] = {"name": name, "resources": {},
                             "spec": {"display_name": "%s (%s)" % (language.capitalize() or name, name), "language": language, "argv": []}}
    server = ThreadingHTTPServer(("localhost", a.port), Handler)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
