#!/usr/bin/env python3
"""Stand-in for the API node program (python3 standard library only), run as the dev API server.

The backend starts it as its dev-server kernel (DKULAMBDABIN, with DSS_DEV set) with the environment
DKU_APIMAIN_PORT (port to listen on) and DKU_LAMBDA_HOME (its home, laid out by the backend:
config/server.json holds the admin keys). Services and their generations live under <home>/services/.

Admin API (an admin key as HTTP Basic user name):
  GET    /admin/api/services                                         list services
  POST   /admin/api/services  {"serviceId", "ignoreIfExists"}          create an empty service
  DELETE /admin/api/services/<id>                                    delete a service
  POST   /admin/api/services/<id>/generations/actions/importFromDirectory  (form dirPath) copy an unzipped package
  POST   /admin/api/services/<id>/actions/switchToNewest              make the newest generation answer
Public API:
  POST /public/api/v1/ping
  POST /public/api/v1/<service>/<endpoint>/<anything>  runs the endpoint of the active generation from its package:
    PY_FUNCTION: imports endpoint-<id>/code.py and calls its function with the query's params;
    DATASETS_LOOKUP: looks the query's "data" up in the dumped rows under datasets/<resource>/;
    STD_PREDICTION: scores the query's "features" with models/<modelId>/model.json as the ML kernel
      (stubs/ml_kernel.py) wrote it, after the enrichments of the endpoint;
    other endpoint types answer an error saying the stand-in does not run them.
"""
import base64
import gzip
import importlib.util
import json
import os
import shutil
import sys
import threading
import time
import traceback
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import ml_kernel  # noqa: E402

HOME = os.environ["DKU_LAMBDA_HOME"]
SERVICES = os.path.join(HOME, "services")
LOCK = threading.Lock()


class APIError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def read_json(path, default=None):
    if not os.path.isfile(path):
        return default
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def admin_keys():
    return set(read_json(os.path.join(HOME, "config", "server.json"), {}).get("adminAPIKeys", []))


def service_dir(sid):
    if not sid or "/" in sid or sid.startswith("."):
        raise APIError(400, "Invalid service id: %s" % sid)
    return os.path.join(SERVICES, sid)


def list_services():
    os.makedirs(SERVICES, exist_ok=True)
    return [{"serviceId": s} for s in sorted(os.listdir(SERVICES))]


def generations(sid):
    d = os.path.join(service_dir(sid), "generations")
    return sorted((g for g in os.listdir(d)), key=int) if os.path.isdir(d) else []


def active_generation_dir(sid):
    d = service_dir(sid)
    if not os.path.isdir(d):
        raise APIError(404, "Service not found: %s" % sid)
    state = read_json(os.path.join(d, "state.json"), {})
    if state.get("activeGeneration") is None:
        raise APIError(404, "Service %s has no active generation" % sid)
    return os.path.join(d, "generations", state["activeGeneration"])


# ---- datasets dumped in the package

def resource_rows(gen, config, resource_id):
    res = next((r for r in config.get("datasetResources", []) if r.get("resourceId") == resource_id), None)
    if res is None:
        raise APIError(500, "Unknown dataset resource %s" % resource_id)
    if res.get("packagingType") != "BUNDLED_TOCONNECTION":
        raise APIError(500, "The stand-in only reads bundled datasets, not %s" % res.get("packagingType"))
    schema = ((res.get("dssDataset") or {}).get("schema") or {}).get("columns") or []
    names = [c["name"] for c in schema]
    rows = []
    base = os.path.join(gen, "datasets", resource_id)
    for root, _, files in sorted(os.walk(base)):
        for fn in sorted(files):
            path = os.path.join(root, fn)
            opener = gzip.open if fn.endswith(".gz") else open
            with opener(path, "rt", encoding="utf-8", newline="") as f:
                lines = [ln.rstrip("\r\n") for ln in f if ln.strip("\r\n")]
            for i, ln in enumerate(lines):
                vals = [unquote(v) for v in ln.split("\t")]
                if not names:
                    names = vals
                elif i == 0 and vals == names:
                    continue
                else:
                    rows.append(dict(zip(names, vals)))
    return rows


def unquote(v):
    if len(v) >= 2 and v[0] == '"' and v[-1] == '"':
        v = v[1:-1].replace('""', '"')
    return v


def same(a, b):
    if a is None or b is None:
        return a is None and b is None
    try:
        return float(a) == float(b)
    except (TypeError, ValueError):
        return str(a) == str(b)


def pair(on):
    """(query name, dataset column) of one lookup key."""
    return on["queryName"], on.get("column") or on["queryName"]


def apply_lookup(gen, config, mapping, data):
    """The values the mapping adds to the data (columnsMapping: dataset column -> output name)."""
    rows = resource_rows(gen, config, mapping["lookupResource"])
    keys = [pair(o) for o in mapping.get("on", [])]
    if any(data.get(q) in (None, "") for q, _ in keys):
        if mapping.get("missingLookupKeyBehavior") == "FAIL":
            raise APIError(400, "Missing lookup key in %s" % [q for q, _ in keys])
        return {}
    found = [r for r in rows if all(same(data.get(q), r.get(c)) for q, c in keys)]
    if not found:
        if mapping.get("notFoundBehavior") == "FAIL":
            raise APIError(404, "No row found in %s" % mapping["lookupResource"])
        return {}
    if len(found) > 1 and mapping.get("multimatchBehavior") == "FAIL":
        raise APIError(400, "Several rows found in %s" % mapping["lookupResource"])
    cols = mapping.get("columnsMapping") or {c: c for c in found[0] if c not in [lc for _, lc in keys]}
    return {out or col: found[0].get(col) for col, out in cols.items()}


# ---- endpoints

def run_function(gen, ep, params):
    code = os.path.join(gen, "endpoint-" + ep["id"], "code.py")
    libs = os.path.join(gen, "endpoint-" + ep["id"], "lib")
    for d in sorted(os.listdir(libs)) if os.path.isdir(libs) else []:
        if os.path.join(libs, d) not in sys.path:
            sys.path.append(os.path.join(libs, d))
    spec = importlib.util.spec_from_file_location("endpoint_%s_%d" % (ep["id"], time.time_ns()), code)
    mod = importlib.util.module_from_spec(spec)
    spec.loader.exec_module(mod)
    fn = getattr(mod, ep.get("userFunctionName") or "", None)
    if fn is None:
        raise APIError(500, "Function %s not found in the endpoint code" % ep.get("userFunctionName"))
    try:
        return {"response": fn(**params)}
    except TypeError as e:
        raise APIError(400, "Cannot call %s: %s" % (ep.get("userFunctionName"), e))


def run_lookup(gen, config, ep, query):
    data = query.get("data", query)
    out = {}
    for m in ep.get("lookups", []):
        out.update(apply_lookup(gen, config, m, data))
    return {"data": out}


def run_prediction(gen, config, ep, query):
    features = dict(query.get("features", query))
    for m in ep.get("enrichMapping", []):
        features.update(apply_lookup(gen, config, m, features))
    model = read_json(os.path.join(gen, "models", ep["modelId"], "model.json"))
    if model is None:
        raise APIError(500, "No model.json for model %s" % ep["modelId"])
    cols = sorted(features)
    row = [None if features[c] is None else str(features[c]) for c in cols]
    pred, probas = ml_kernel.predict(model, [row], {c: i for i, c in enumerate(cols)})[0]
    if pred is None:
        return {"result": {"ignored": True, "ignoreReason": "Row dropped: a required feature has no value"}}
    result = {"prediction": pred}
    if probas is not None:
        result["probas"] = dict(zip(model["classes"], probas))
    return {"result": result}


def run_endpoint(sid, eid, query):
    gen = active_generation_dir(sid)
    config = read_json(os.path.join(gen, "config.json"), {})
    ep = next((e for e in config.get("endpoints", []) if e.get("id") == eid), None)
    if ep is None:
        raise APIError(404, "Endpoint not found: %s/%s" % (sid, eid))
    check_query_key(config)
    if ep["type"] == "PY_FUNCTION":
        return run_function(gen, ep, query)
    if ep["type"] == "DATASETS_LOOKUP":
        return run_lookup(gen, config, ep, query)
    if ep["type"] == "STD_PREDICTION":
        return run_prediction(gen, config, ep, query)
    raise APIError(501, "The API node stand-in does not run %s endpoints" % ep["type"])


def check_query_key(config):
    if config.get("authMethod") != "API_KEYS":
        return
    keys = {k.get("key") for k in (config.get("authRealm") or {}).get("queryKeys", [])}
    if CURRENT.key not in keys:
        raise APIError(403, "Invalid or missing API key")


CURRENT = threading.local()


# ---- admin

def create_service(body):
    d = service_dir(body.get("serviceId"))
    with LOCK:
        if os.path.isdir(d):
            if body.get("ignoreIfExists"):
                return None
            raise APIError(409, "Service already exists: %s" % body.get("serviceId"))
        os.makedirs(os.path.join(d, "generations"))
    return None


def import_generation(sid, form):
    src = form.get("dirPath", [None])[0]
    if not src or not os.path.isdir(src):
        raise APIError(400, "Not a directory: %s" % src)
    d = service_dir(sid)
    if not os.path.isdir(d):
        raise APIError(404, "Service not found: %s" % sid)
    with LOCK:
        gens = generations(sid)
        n = str(int(gens[-1]) + 1 if gens else 1)
        shutil.copytree(src, os.path.join(d, "generations", n))
    return {"generation": n}


def switch_to_newest(sid):
    gens = generations(sid)
    if not gens:
        raise APIError(400, "Service %s has no generation" % sid)
    with open(os.path.join(service_dir(sid), "state.json"), "w") as f:
        json.dump({"activeGeneration": gens[-1]}, f)
    return {"activeGeneration": gens[-1]}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        sys.stdout.write("%s %s\n" % (time.strftime("%Y-%m-%d %H:%M:%S"), fmt % args))
        sys.stdout.flush()

    def key(self):
        auth = self.headers.get("Authorization", "")
        if auth.startswith("Basic "):
            return base64.b64decode(auth[6:]).decode("utf-8").split(":", 1)[0]
        if auth.startswith("Bearer "):
            return auth[7:]
        return None

    def answer(self, status, obj):
        data = b"" if obj is None else json.dumps(obj).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_any(self, method):
        path = urllib.parse.urlparse(self.path).path.rstrip("/")
        parts = [urllib.parse.unquote(p) for p in path.split("/")[1:]]
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        CURRENT.key = self.key()
        try:
            if parts[:2] == ["admin", "api"]:
                if CURRENT.key not in admin_keys():
                    raise APIError(403, "Invalid admin key")
                self.answer(200, self.admin(method, parts[2:], raw))
            elif parts[:4] == ["public", "api", "v1", "ping"]:
                self.answer(200, {"ok": True})
            elif parts[:3] == ["public", "api", "v1"] and len(parts) >= 5 and method == "POST":
                t0 = time.time()
                ret = run_endpoint(parts[3], parts[4], json.loads(raw) if raw.strip() else {})
                ret["timing"] = {"wall": int((time.time() - t0) * 1e6)}
                self.answer(200, ret)
            else:
                raise APIError(404, "No route for %s %s" % (method, path))
        except APIError as e:
            self.answer(e.status, {"errorType": "APIError", "message": str(e)})
        except Exception as e:  # the endpoint's own code failed
            traceback.print_exc()
            self.answer(500, {"errorType": type(e).__name__, "message": str(e)})

    def admin(self, method, parts, raw):
        if parts == ["services"] and method == "GET":
            return list_services()
        if parts == ["services"] and method == "POST":
            return create_service(json.loads(raw or "{}"))
        if len(parts) == 2 and parts[0] == "services" and method == "DELETE":
            d = service_dir(parts[1])
            if not os.path.isdir(d):
                raise APIError(404, "Service not found: %s" % parts[1])
            shutil.rmtree(d)
            return None
        if len(parts) == 5 and parts[2:] == ["generations", "actions", "importFromDirectory"]:
            return import_generation(parts[1], urllib.parse.parse_qs(raw))
        if len(parts) == 4 and parts[2:] == ["actions", "switchToNewest"]:
            return switch_to_newest(parts[1])
        raise APIError(404, "No admin route for %s /%s" % (method, "/".join(parts)))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_DELETE(self):
        self.handle_any("DELETE")


def main():
    os.makedirs(SERVICES, exist_ok=True)
    port = int(os.environ["DKU_APIMAIN_PORT"])
    server = ThreadingHTTPServer(("", port), Handler)
    print("API node stand-in listening on port %d, home %s" % (port, HOME), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
