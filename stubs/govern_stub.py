#!/usr/bin/env python3
"""Stand-in for a Govern node, for tests on a machine that runs none.

It keeps in memory what nodes send it: each synced item under its node id, scope, type and key (a later
sync of the same item replaces it), and answers from what it keeps.
  POST /api/sync   {"nodeId", "nodeType", "scope", "items": [{"type", "key", ...}]}
                   -> {"received": <items in this call>, "known": <items kept for this node and scope>}
  GET  /api/items?nodeId=N[&scope=S]  -> the items kept for that node (and scope), each with its scope
With --api-key, calls without "Authorization: Bearer <key>" get 401.

Usage: python3 stubs/govern_stub.py --port 0 [--api-key KEY]
Prints "LISTENING <port>" once ready. The backend reaches it through the general settings
`governIntegrationSettings` (`enabled`, `nodeExternalUrl` e.g. http://localhost:<port>, `apiKey`).
"""
import argparse
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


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

    def authorized(self):
        key = self.server.api_key
        if key and self.headers.get("Authorization") != "Bearer " + key:
            self.answer(401, {"error": "bad or missing API key"})
            return False
        return True

    def do_POST(self):
        if not self.authorized():
            return
        if urlparse(self.path).path != "/api/sync":
            return self.answer(404, {"error": "not found: " + self.path})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            node, scope, items = body["nodeId"], body["scope"], body["items"]
        except (ValueError, KeyError, TypeError) as e:
            return self.answer(400, {"error": "bad sync body: %s" % e})
        with self.server.lock:
            kept = self.server.items.setdefault((node, scope), {})
            for item in items:
                kept[(item.get("type"), item.get("key"))] = item
            known = len(kept)
        self.answer(200, {"received": len(items), "known": known})

    def do_GET(self):
        if not self.authorized():
            return
        url = urlparse(self.path)
        if url.path != "/api/items":
            return self.answer(404, {"error": "not found: " + self.path})
        q = parse_qs(url.query)
        node, scope = q.get("nodeId", [None])[0], q.get("scope", [None])[0]
        with self.server.lock:
            found = [dict(item, scope=s) for (n, s), kept in sorted(self.server.items.items())
                     if n == node and scope in (None, s) for item in kept.values()]
        self.answer(200, found)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--api-key")
    args = ap.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.api_key = args.api_key
    server.items = {}
    server.lock = threading.Lock()
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
