#!/usr/bin/env python3
"""Stand-in for a Hive metastore, for tests on a machine without Hadoop/Hive.

It keeps table definitions in memory and serves them as JSON over HTTP, as much as the backend's
Hive synchronization calls:
  PUT    /databases/<db>/tables/<table>   body {"columns": [{"name", "type"}], "partitionKeys": [...],
                                          "location": ..., "parameters": {...}} creates or replaces the
                                          table (its partitions are kept when the partition keys are the same)
  GET    /databases/<db>/tables/<table>   the table, with "partitions": [{"values": [...]}]; 404 if none
  DELETE /databases/<db>/tables/<table>   drops it
  PUT    /databases/<db>/tables/<table>/partitions   body {"partitions": [{"values": [...]}]} sets its partitions;
                                          each must have one value per partition key
Column types must be Hive types (string, int, bigint, double, float, boolean, date, timestamp...).

Usage: python3 stubs/hive_metastore_stub.py --port 0
Prints "LISTENING <port>" once ready.
"""
import argparse
import json
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

TYPES = {"string", "varchar", "char", "tinyint", "smallint", "int", "bigint", "float", "double", "decimal", "boolean", "date", "timestamp", "binary"}
tables = {}
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # One request a connection: clients must not reuse it once answered.
        self.send_header("Connection", "close")
        super().end_headers()

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(n) or b"{}")

    def key(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if len(parts) not in (4, 5) or parts[0] != "databases" or parts[2] != "tables" or (len(parts) == 5 and parts[4] != "partitions"):
            return None, None
        return (parts[1].lower(), parts[3].lower()), len(parts) == 5

    def do_GET(self):
        k, sub = self.key()
        if k is None or sub:
            return self.answer(400, {"error": "expected GET /databases/<db>/tables/<table>"})
        with lock:
            t = tables.get(k)
        if t is None:
            return self.answer(404, {"error": "NoSuchObjectException: %s.%s table not found" % k})
        self.answer(200, t)

    def do_PUT(self):
        k, sub = self.key()
        if k is None:
            return self.answer(400, {"error": "expected PUT /databases/<db>/tables/<table>[/partitions]"})
        req = self.body()
        with lock:
            if sub:
                t = tables.get(k)
                if t is None:
                    return self.answer(404, {"error": "NoSuchObjectException: %s.%s table not found" % k})
                parts = req.get("partitions", [])
                for p in parts:
                    if len(p.get("values", [])) != len(t["partitionKeys"]):
                        return self.answer(400, {"error": "InvalidObjectException: partition %s does not match keys" % p.get("values")})
                t["partitions"] = [{"values": list(p["values"])} for p in parts]
                return self.answer(200, t)
            cols = req.get("columns", []) + req.get("partitionKeys", [])
            for c in cols:
                if not c.get("name") or str(c.get("type", "")).split("(")[0].lower() not in TYPES:
                    return self.answer(400, {"error": "InvalidObjectException: invalid column %s" % json.dumps(c)})
            if len({c["name"].lower() for c in cols}) != len(cols):
                return self.answer(400, {"error": "InvalidObjectException: duplicate column name"})
            old = tables.get(k)
            t = {"database": k[0], "name": k[1], "columns": req.get("columns", []), "partitionKeys": req.get("partitionKeys", []),
                 "location": req.get("location"), "parameters": req.get("parameters", {}),
                 "partitions": old["partitions"] if old and old["partitionKeys"] == req.get("partitionKeys", []) else []}
            tables[k] = t
        self.answer(201 if old is None else 200, t)

    def do_DELETE(self):
        k, sub = self.key()
        if k is None or sub:
            return self.answer(400, {"error": "expected DELETE /databases/<db>/tables/<table>"})
        with lock:
            if tables.pop(k, None) is None:
                return self.answer(404, {"error": "NoSuchObjectException: %s.%s table not found" % k})
        self.answer(200, {"dropped": True})

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
