#!/usr/bin/env python3
"""Stand-in for a Hadoop HDFS name node's WebHDFS REST interface, for tests on a machine without Hadoop.

It serves the operations the backend calls: PUT /webhdfs/v1/<path>?op=SETACL&aclspec=<spec>, and
GET /webhdfs/v1/<path>?op=LISTSTATUS (the entries of a folder: {"FileStatuses": {"FileStatus": [...]}}
with pathSuffix, type DIRECTORY or FILE, length).
Paths are folders or files under the --root folder of this machine; a path that does not exist
answers 404 as WebHDFS does. The ACLs set are kept in <root>/.acls.json (path -> list of entries).

    python3 stubs/webhdfs_stub.py --port 9870 --root /tmp/hdfs-root
"""
import argparse
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlparse

ENTRY = re.compile(r"^(default:)?(user|group|mask|other):[^:,]*:[r-][w-][x-]$")
lock = threading.Lock()


def make_handler(root):
    class Handler(BaseHTTPRequestHandler):
        def end_headers(self):
            # One request a connection: clients must not reuse it once answered.
            self.send_header("Connection", "close")
            super().end_headers()

        def answer(self, code, obj=None):
            body = b"" if obj is None else json.dumps(obj).encode()
            self.send_response(code)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def error(self, code, exc, msg):
            self.answer(code, {"RemoteException": {"exception": exc, "message": msg}})

        def do_GET(self):
            url = urlparse(self.path)
            if not url.path.startswith("/webhdfs/v1/"):
                return self.error(404, "FileNotFoundException", "Not a WebHDFS path: " + url.path)
            hdfs_path = "/" + unquote(url.path[len("/webhdfs/v1/"):]).strip("/")
            op = parse_qs(url.query).get("op", [""])[0].upper()
            if op != "LISTSTATUS":
                return self.error(400, "IllegalArgumentException", "Unsupported operation: " + op)
            local = os.path.normpath(os.path.join(root, hdfs_path.lstrip("/")))
            if not local.startswith(os.path.normpath(root)) or not os.path.exists(local):
                return self.error(404, "FileNotFoundException", "File does not exist: " + hdfs_path)
            names = sorted(n for n in os.listdir(local) if n != ".acls.json") if os.path.isdir(local) else [""]
            statuses = []
            for n in names:
                f = os.path.join(local, n)
                statuses.append({"pathSuffix": n, "type": "DIRECTORY" if os.path.isdir(f) else "FILE",
                                 "length": 0 if os.path.isdir(f) else os.path.getsize(f)})
            self.answer(200, {"FileStatuses": {"FileStatus": statuses}})

        def do_PUT(self):
            url = urlparse(self.path)
            if not url.path.startswith("/webhdfs/v1/"):
                return self.error(404, "FileNotFoundException", "Not a WebHDFS path: " + url.path)
            hdfs_path = "/" + unquote(url.path[len("/webhdfs/v1/"):]).strip("/")
            query = parse_qs(url.query)
            op = query.get("op", [""])[0].upper()
            if op != "SETACL":
                return self.error(400, "IllegalArgumentException", "Unsupported operation: " + op)
            entries = [e for e in query.get("aclspec", [""])[0].split(",") if e]
            bad = [e for e in entries if not ENTRY.match(e)]
            if not entries or bad:
                return self.error(400, "IllegalArgumentException", "Invalid ACL spec: " + ",".join(bad or entries))
            local = os.path.normpath(os.path.join(root, hdfs_path.lstrip("/")))
            if not local.startswith(os.path.normpath(root)) or not os.path.exists(local):
                return self.error(404, "FileNotFoundException", "File does not exist: " + hdfs_path)
            with lock:
                store = os.path.join(root, ".acls.json")
                acls = json.load(open(store)) if os.path.exists(store) else {}
                acls[hdfs_path] = entries
                with open(store + ".tmp", "w") as f:
                    json.dump(acls, f, indent=2)
                os.replace(store + ".tmp", store)
            self.answer(200)

        def log_message(self, fmt, *args):
            pass

    return Handler


if __name__ == "__main__":
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, required=True)
    ap.add_argument("--root", required=True)
    a = ap.parse_args()
    os.makedirs(a.root, exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(os.path.abspath(a.root)))
    print("webhdfs stand-in listening on port %d" % a.port, flush=True)
    server.serve_forever()
