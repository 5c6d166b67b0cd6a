#!/usr/bin/env python3
"""Stand-in for an outside service that a connection reaches over HTTP (an LLM provider, a cloud API,
a vector store, a remote MCP server...) and for its OAuth2 authorization server.

- GET <any path>: answers JSON telling what was asked (method, path, query) and whether the request
  carried the bearer token; with --api-key KEY, a request without "Authorization: Bearer KEY" gets 401.
  GET .../models answers the models of --models as an OpenAI-style model list.
- GET /.well-known/oauth-authorization-server and /.well-known/openid-configuration: the authorization
  server metadata, its endpoints under the URL the client used (Host header).
- POST /register: dynamic client registration (RFC 7591): the posted client metadata must hold
  redirect_uris; answers it with a client_id derived from the metadata and a fresh client_secret.

Start: python3 service_stub.py --port 0 [--api-key KEY] [--models a,b]  (prints "LISTENING <port>").
"""
import argparse
import hashlib
import json
import secrets
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs


def make_handler(api_key, models):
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

        def base_url(self):
            return "http://" + self.headers.get("Host", "localhost")

        def do_GET(self):
            url = urlparse(self.path)
            if url.path in ("/.well-known/oauth-authorization-server", "/.well-known/openid-configuration"):
                base = self.base_url()
                return self.answer(200, {
                    "issuer": base,
                    "authorization_endpoint": base + "/authorize",
                    "token_endpoint": base + "/token",
                    "registration_endpoint": base + "/register",
                    "response_types_supported": ["code"],
                    "grant_types_supported": ["authorization_code", "refresh_token"],
                    "scopes_supported": ["openid", "offline_access"],
                })
            auth = self.headers.get("Authorization", "")
            if api_key is not None and auth != "Bearer " + api_key:
                return self.answer(401, {"error": "invalid_api_key", "message": "Missing or wrong bearer token"})
            if url.path.endswith("/models"):
                return self.answer(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in models]})
            self.answer(200, {"method": "GET", "path": url.path, "query": parse_qs(url.query),
                              "authorized": auth.startswith("Bearer ")})

        def do_POST(self):
            url = urlparse(self.path)
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            if url.path != "/register":
                return self.answer(404, {"error": "not_found", "message": "No POST endpoint " + url.path})
            try:
                metadata = json.loads(raw or b"{}")
            except ValueError:
                return self.answer(400, {"error": "invalid_client_metadata", "error_description": "Body is not JSON"})
            redirects = metadata.get("redirect_uris")
            if not isinstance(redirects, list) or not redirects:
                return self.answer(400, {"error": "invalid_redirect_uri", "error_description": "redirect_uris is required"})
            client_id = "client-" + hashlib.sha256(json.dumps(metadata, sort_keys=True).encode()).hexdigest()[:16]
            reply = dict(metadata)
            reply.update({"client_id": client_id, "client_secret": secrets.token_urlsafe(24),
                          "client_id_issued_at": int(time.time()), "client_secret_expires_at": 0})
            self.answer(201, reply)

        def log_message(self, fmt, *args):
            sys.stderr.write("service_stub: " + (fmt % args) + "\n")

    return Handler


def main():
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=0)
    p.add_argument("--api-key", default=None)
    p.add_argument("--models", default="")
    a = p.parse_args()
    models = [m for m in a.models.split(",") if m]
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(a.api_key, models))
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
