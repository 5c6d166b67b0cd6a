#!/usr/bin/env python3
"""Stand-in for an HTTP Server-Sent Events (SSE) server, for tests on a machine without one.

It holds one stream of events, made from its input: each non-empty line of the file given with
--events is one event, and so is each non-empty line of the body of a POST to any path. A GET to any
path answers `text/event-stream`: every event held so far (after the n-th when the request has
`Last-Event-ID: <n>`), as `id: <n>` and `data: <line>` followed by a blank line, then each event
posted later, as it comes, until the client goes away (a `: keep-alive` comment is sent after 2 s
without events). POST answers {"received": <events added>, "total": <held>}.

Usage: python3 stubs/sse_stub.py --port 0 [--events FILE]
Prints "LISTENING <port>" once ready.
"""
import argparse
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

events = []
changed = threading.Condition()


def add(lines):
    added = [line for line in (l.rstrip("\r\n") for l in lines) if line.strip()]
    with changed:
        events.extend(added)
        changed.notify_all()
    return len(added)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        n = add(body.splitlines())
        out = json.dumps({"received": n, "total": len(events)}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def do_GET(self):
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.send_header("Connection", "close")
        self.end_headers()
        last = self.headers.get("Last-Event-ID", "")
        sent = min(int(last), len(events)) if last.isdigit() else 0
        try:
            while True:
                with changed:
                    if sent == len(events):
                        changed.wait(2)
                    pending = events[sent:]
                if not pending:
                    self.wfile.write(b": keep-alive\n\n")
                for data in pending:
                    sent += 1
                    self.wfile.write(("id: %d\ndata: %s\n\n" % (sent, data)).encode("utf-8"))
                self.wfile.flush()
        except (BrokenPipeError, ConnectionResetError):
            pass
        self.close_connection = True

    def log_message(self, fmt, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description="HTTP Server-Sent Events stand-in")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--events", help="a file whose lines are the first events")
    args = parser.parse_args()
    if args.events:
        with open(args.events, encoding="utf-8") as f:
            add(f)
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.daemon_threads = True
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
