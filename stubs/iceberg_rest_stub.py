#!/usr/bin/env python3
"""Stand-in for an Iceberg REST catalog server, for tests on a machine without one.

It serves what the backend calls: GET /v1/namespaces ({"namespaces": [["a"], ["a", "b"], ...]}) and
GET /v1/namespaces/<namespace>/tables ({"identifiers": [{"namespace": [...], "name": t}, ...]}),
levels of a namespace joined by the unit separator (0x1F) in the URL as the REST spec has it.
The catalog is the --root folder of this machine: every folder holding a "metadata" folder is a
table, whose namespace is the path of folders above it; every other folder is a namespace.

    python3 stubs/iceberg_rest_stub.py --port 0 --root /tmp/iceberg-root
Prints "LISTENING <port>" once ready.
"""
import argparse
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse


def is_table(folder):
    return os.path.isdir(os.path.join(folder, "metadata"))


def make_handler(root):
    class Handler(BaseHTTPRequestHandler):
        def end_headers(self):
            # One request a connection: clients must not reuse it once answered.
            self.send_header("Connection", "close")
            super().end_headers()

        def answer(self, code, obj):
            body = json.dumps(obj).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def error(self, code, kind, msg):
            self.answer(code, {"error": {"message": msg, "type": kind, "code": code}})

        def do_GET(self):
            parts = urlparse(self.path).path.strip("/").split("/")
            if parts == ["v1", "namespaces"]:
                found = []

                def walk(folder, levels):
                    for d in sorted(os.listdir(folder)):
                        sub = os.path.join(folder, d)
                        if os.path.isdir(sub) and not is_table(sub):
                            found.append(levels + [d])
                            walk(sub, levels + [d])
                walk(root, [])
                return self.answer(200, {"namespaces": found})
            if len(parts) == 4 and parts[:2] == ["v1", "namespaces"] and parts[3] == "tables":
                levels = unquote(parts[2]).split("\x1f")
                folder = os.path.normpath(os.path.join(root, *levels))
                if not folder.startswith(os.path.normpath(root)) or not os.path.isdir(folder) or is_table(folder):
                    return self.error(404, "NoSuchNamespaceException", "Namespace does not exist: " + ".".join(levels))
                tables = sorted(t for t in os.listdir(folder) if is_table(os.path.join(folder, t)))
                return self.answer(200, {"identifiers": [{"namespace": levels, "name": t} for t in tables]})
            self.error(400, "BadRequestException", "Unsupported path: " + self.path)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--root", required=True)
    a = ap.parse_args()
    os.makedirs(a.root, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(os.path.abspath(a.root)))
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
