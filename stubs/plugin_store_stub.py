#!/usr/bin/env python3
"""Stand-in for a plugin store, for tests on a machine that cannot reach one.

It serves the plugin zips of the folder given with --dir: each `*.zip` holding a `plugin.json` (at its
root or in its only folder) is one plugin of the store, under the id and version that `plugin.json`
gives. The folder is read again on each request, so zips added later are served too.
  GET /plugins                  -> [{"id", "version", "label"}] of the plugins in the folder
  GET /plugins/<id>/download    -> the plugin's zip (application/zip); 404 if no zip has that id

Usage: python3 stubs/plugin_store_stub.py --port 0 --dir FOLDER
Prints "LISTENING <port>" once ready. The backend reaches it through the general setting
`pluginStoreUrl` (e.g. http://localhost:<port>).
"""
import argparse
import json
import os
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote


def plugins(folder):
    found = {}
    for name in sorted(os.listdir(folder)):
        path = os.path.join(folder, name)
        if not name.endswith(".zip") or not os.path.isfile(path):
            continue
        try:
            with zipfile.ZipFile(path) as z:
                names = [n for n in z.namelist() if n == "plugin.json" or n.count("/") == 1 and n.endswith("/plugin.json")]
                if not names:
                    continue
                desc = json.loads(z.read(sorted(names, key=len)[0]).decode("utf-8"))
        except (zipfile.BadZipFile, ValueError):
            continue
        if desc.get("id"):
            found[desc["id"]] = (path, desc)
    return found


class Handler(BaseHTTPRequestHandler):
    def end_headers(self):
        # One request a connection: clients must not reuse it once answered.
        self.send_header("Connection", "close")
        super().end_headers()

    def answer(self, code, body, ctype):
        self.send_response(code)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        parts = [unquote(p) for p in self.path.split("?")[0].strip("/").split("/")]
        found = plugins(self.server.folder)
        if parts == ["plugins"]:
            items = [{"id": i, "version": d.get("version"), "label": (d.get("meta") or {}).get("label")} for i, (_, d) in found.items()]
            self.answer(200, json.dumps(items).encode(), "application/json")
        elif len(parts) == 3 and parts[0] == "plugins" and parts[2] == "download" and parts[1] in found:
            with open(found[parts[1]][0], "rb") as f:
                self.answer(200, f.read(), "application/zip")
        else:
            self.answer(404, json.dumps({"error": "not found: " + self.path}).encode(), "application/json")

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--dir", required=True)
    args = ap.parse_args()
    server = ThreadingHTTPServer(("localhost", args.port), Handler)
    server.folder = args.dir
    print("LISTENING %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    sys.exit(0)


if __name__ == "__main__":
    main()
