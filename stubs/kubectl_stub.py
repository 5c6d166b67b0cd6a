#!/usr/bin/env python3
"""Stand-in for the kubectl command line, for machines without a Kubernetes cluster.

Keeps the cluster's objects in a state folder (--state DIR before the command, else env
KUBECTL_STUB_STATE): objects.json lists them as applied; every call is appended to calls.log.
  apply -f FILE.json          creates or updates the objects (a List's items too); pods start Running
  get KIND [NAME] [-o json]   lists objects (a table of NAME and STATUS, or JSON)
  delete KIND [NAME]          deletes objects, printing 'kind "name" deleted' per object
Global flags: --kubeconfig FILE (must exist), -n/--namespace NS, -A/--all-namespaces, -l k=v[,k=v],
--field-selector path=v|path==v|path!=v[,...] (dotted paths in the object, e.g. status.phase),
--dry-run[=client] (delete prints and keeps the objects), --all (no name: every object).

Usage: python3 stubs/kubectl_stub.py --state DIR -n ns get pods -o json
"""
import json
import os
import sys

KINDS = {"pod": "Pod", "pods": "Pod", "po": "Pod", "job": "Job", "jobs": "Job", "namespace": "Namespace",
         "namespaces": "Namespace", "ns": "Namespace", "resourcequota": "ResourceQuota",
         "resourcequotas": "ResourceQuota", "quota": "ResourceQuota", "limitrange": "LimitRange",
         "limitranges": "LimitRange", "serviceaccount": "ServiceAccount", "serviceaccounts": "ServiceAccount"}
CLUSTER_SCOPED = {"Namespace"}
VALUED = {"--kubeconfig", "-n", "--namespace", "-l", "--selector", "--field-selector", "-o", "--output",
          "-f", "--filename"}


def main(argv):
    state = os.environ.get("KUBECTL_STUB_STATE", os.path.expanduser("~/.kubectl-stub"))
    if len(argv) >= 2 and argv[0] == "--state":
        state, argv = argv[1], argv[2:]
    os.makedirs(state, exist_ok=True)
    with open(os.path.join(state, "calls.log"), "a") as f:
        f.write(json.dumps(argv) + "\n")
    path = os.path.join(state, "objects.json")
    objects = json.load(open(path)) if os.path.exists(path) else []
    ns, all_ns, labels, fields, output, dry, files, pos = "default", False, [], [], None, False, [], []
    args = list(argv)
    while args:
        a = args.pop(0)
        val = None
        if a.startswith("--") and "=" in a:
            a, val = a.split("=", 1)
        elif a in VALUED and args:
            val = args.pop(0)
        if a == "--kubeconfig":
            if not os.path.isfile(val):
                return fail("error: stat %s: no such file or directory" % val)
        elif a in ("-n", "--namespace"):
            ns = val
        elif a in ("-l", "--selector"):
            labels = [kv.split("=", 1) for kv in val.split(",")]
        elif a == "--field-selector":
            fields = [parse_field(c) for c in val.split(",")]
        elif a in ("-o", "--output"):
            output = val
        elif a in ("-f", "--filename"):
            files.append(val)
        elif a == "--dry-run":
            dry = val != "none"
        elif a in ("-A", "--all-namespaces"):
            all_ns = True
        elif a == "--all":
            pass
        else:
            pos.append(a)
    if not pos:
        return fail("error: you must specify a command")
    cmd = pos[0]
    if cmd == "apply":
        if not files:
            return fail("error: must specify -f")
        for fn in files:
            doc = json.load(open(fn))
            for o in doc.get("items", []) if doc.get("kind") == "List" else [doc]:
                md = o.setdefault("metadata", {})
                if o["kind"] not in CLUSTER_SCOPED:
                    md.setdefault("namespace", ns)
                old = find(objects, o["kind"], md.get("namespace"), md["name"])
                if o["kind"] == "Pod":
                    o["status"] = {"phase": "Running"}
                if old:
                    objects[objects.index(old)] = o
                else:
                    objects.append(o)
                print("%s/%s %s" % (o["kind"].lower(), md["name"], "configured" if old else "created"))
    elif cmd in ("get", "delete"):
        if len(pos) < 2 or pos[1].lower() not in KINDS:
            return fail("error: the server doesn't have a resource type \"%s\"" % (pos[1] if len(pos) > 1 else ""))
        kind = KINDS[pos[1].lower()]
        sel = [o for o in objects if o["kind"] == kind
               and (all_ns or kind in CLUSTER_SCOPED or o["metadata"].get("namespace") == ns)
               and (len(pos) < 3 or o["metadata"]["name"] == pos[2])
               and all(o["metadata"].get("labels", {}).get(k) == v for k, v in labels)
               and all(match(o, f) for f in fields)]
        if len(pos) >= 3 and not sel:
            return fail("Error from server (NotFound): %s \"%s\" not found" % (pos[1], pos[2]))
        if cmd == "get":
            if output == "json":
                print(json.dumps(sel[0] if len(pos) >= 3 else {"kind": "List", "items": sel}, indent=1))
            elif not sel:
                print("No resources found in %s namespace." % ns)
            else:
                print("NAME STATUS")
                for o in sel:
                    print("%s %s" % (o["metadata"]["name"], o.get("status", {}).get("phase", "Active")))
        else:
            if not sel:
                print("No resources found")
            for o in sel:
                print("%s \"%s\" deleted%s" % (kind.lower(), o["metadata"]["name"], " (dry run)" if dry else ""))
                if not dry:
                    objects.remove(o)
    else:
        return fail("error: unknown command \"%s\" for \"kubectl\"" % cmd)
    json.dump(objects, open(path, "w"), indent=1)
    return 0


def parse_field(c):
    for op in ("!=", "==", "="):
        if op in c:
            k, v = c.split(op, 1)
            return k, op, v


def match(o, f):
    k, op, v = f
    cur = o
    for p in k.split("."):
        cur = cur.get(p) if isinstance(cur, dict) else None
    return (str(cur) != v) if op == "!=" else (str(cur) == v)


def find(objects, kind, ns, name):
    for o in objects:
        if o["kind"] == kind and o["metadata"].get("namespace") == ns and o["metadata"]["name"] == name:
            return o
    return None


def fail(msg):
    print(msg, file=sys.stderr)
    return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
