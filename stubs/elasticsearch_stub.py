#!/usr/bin/env python3
"""Stand-in for an Elasticsearch server's HTTP API, for tests on a machine without Elasticsearch.

It serves what the backend and its tests call: PUT /<index>/_doc/<id> stores a JSON document in
memory, DELETE /<index> drops an index, POST /<index>/_refresh checks it exists,
POST /<index>/_delete_by_query removes the documents that match the body's query, and
GET /<index>/_mapping answers the index's dynamic mapping, inferred from its documents' values as
Elasticsearch does (long, double, boolean, text with a keyword sub-field, object), and
POST /<index>/_search answers the documents of the index that match the body's query: bool (must / filter / should with minimum_should_match), query_string (words and
field:value terms, OR unless AND is written, * for all, case-insensitive), term; then sort
(field order asc/desc), from and size. Answers {"hits": {"total": {"value": n}, "hits": [...]}}.
GET /_aliases answers the indices held, each with its aliases (none: the stand-in makes no aliases).

Usage: python3 stubs/elasticsearch_stub.py --port 0
Prints "LISTENING <port>" once ready.
"""
import argparse
import json
import re
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlparse

indices = {}
lock = threading.Lock()
WORD = re.compile(r"[A-Za-z0-9_]+")


def words(value):
    return [w.lower() for w in WORD.findall(str(value))]


def term_matches(doc, term):
    if term == "*":
        return True
    if ":" in term:
        field, value = term.split(":", 1)
        return field in doc and set(words(value)) <= set(words(doc[field]))
    wanted = term.lower()
    return any(wanted in words(v) for v in doc.values())


def query_string_matches(doc, query):
    terms = query.split()
    if not terms:
        return True
    result, op = None, "OR"
    for t in terms:
        if t in ("AND", "OR"):
            op = t
            continue
        m = term_matches(doc, t)
        result = m if result is None else (result and m if op == "AND" else result or m)
        op = "OR"
    return bool(result)


def matches(doc, query):
    if not query:
        return True
    if "match_all" in query:
        return True
    if "query_string" in query:
        return query_string_matches(doc, query["query_string"].get("query", "*"))
    if "term" in query:
        field, value = next(iter(query["term"].items()))
        if isinstance(value, dict):
            value = value.get("value")
        return str(doc.get(field)) == str(value)
    if "bool" in query:
        b = query["bool"]
        for clause in b.get("must", []) + b.get("filter", []):
            if not matches(doc, clause):
                return False
        should = b.get("should", [])
        if should:
            needed = b.get("minimum_should_match", 1)
            if sum(1 for c in should if matches(doc, c)) < needed:
                return False
        return True
    raise ValueError("unsupported query: " + json.dumps(query))


def field_mapping(value):
    if isinstance(value, bool):
        return {"type": "boolean"}
    if isinstance(value, int):
        return {"type": "long"}
    if isinstance(value, float):
        return {"type": "float"}
    if isinstance(value, dict):
        props = {}
        merge_mapping(props, value)
        return {"properties": props}
    return {"type": "text", "fields": {"keyword": {"type": "keyword", "ignore_above": 256}}}


def merge_mapping(props, doc):
    """Adds the fields of the document that the mapping does not have yet (the first value fixes a field's type)."""
    for k, v in doc.items():
        if v is None or isinstance(v, list) and not v:
            continue
        v = v[0] if isinstance(v, list) else v
        if k not in props:
            props[k] = field_mapping(v)
        elif "properties" in props[k] and isinstance(v, dict):
            merge_mapping(props[k]["properties"], v)


def sort_key(value):
    return (value is None, isinstance(value, str), value if value is not None else 0)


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

    def do_PUT(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if len(parts) != 3 or parts[1] != "_doc":
            return self.answer(400, {"error": "expected PUT /<index>/_doc/<id>"})
        with lock:
            indices.setdefault(parts[0], {})[parts[2]] = self.body()
        self.answer(201, {"_index": parts[0], "_id": parts[2], "result": "created"})

    def do_POST(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if len(parts) != 2 or parts[1] not in ("_search", "_refresh", "_delete_by_query"):
            return self.answer(400, {"error": "expected POST /<index>/_search, _refresh or _delete_by_query"})
        if parts[0] not in indices:
            return self.answer(404, {"error": {"type": "index_not_found_exception", "index": parts[0]}})
        req = self.body()
        if parts[1] == "_refresh":
            return self.answer(200, {"_shards": {"failed": 0}})
        if parts[1] == "_delete_by_query":
            try:
                with lock:
                    gone = [i for i, d in indices[parts[0]].items() if matches(d, req.get("query"))]
                    for i in gone:
                        del indices[parts[0]][i]
            except ValueError as e:
                return self.answer(400, {"error": str(e)})
            return self.answer(200, {"deleted": len(gone)})
        try:
            with lock:
                docs = [(i, d) for i, d in indices[parts[0]].items() if matches(d, req.get("query"))]
        except ValueError as e:
            return self.answer(400, {"error": str(e)})
        for s in reversed(req.get("sort", [])):
            field, order = next(iter(s.items()))
            desc = (order.get("order") if isinstance(order, dict) else order) == "desc"
            docs.sort(key=lambda d: sort_key(d[1].get(field)), reverse=desc)
        start = req.get("from", 0)
        page = docs[start:start + req.get("size", 10)]
        self.answer(200, {"hits": {"total": {"value": len(docs)},
                                   "hits": [{"_index": parts[0], "_id": i, "_source": d} for i, d in page]}})

    def do_GET(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if parts == ["_aliases"]:
            with lock:
                names = sorted(indices)
            return self.answer(200, {name: {"aliases": {}} for name in names})
        if len(parts) != 2 or parts[1] != "_mapping":
            return self.answer(400, {"error": "expected GET /_aliases or /<index>/_mapping"})
        with lock:
            if parts[0] not in indices:
                return self.answer(404, {"error": {"type": "index_not_found_exception", "index": parts[0]}})
            props = {}
            for d in indices[parts[0]].values():
                merge_mapping(props, d)
        self.answer(200, {parts[0]: {"mappings": {"properties": props}}})

    def do_DELETE(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if len(parts) != 1:
            return self.answer(400, {"error": "expected DELETE /<index>"})
        with lock:
            if indices.pop(parts[0], None) is None:
                return self.answer(404, {"error": {"type": "index_not_found_exception", "index": parts[0]}})
        self.answer(200, {"acknowledged": True})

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
