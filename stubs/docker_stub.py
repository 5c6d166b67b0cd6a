#!/usr/bin/env python3
"""Stand-in for the docker command line, for machines without a Docker daemon.

Keeps its images in a state folder (--state DIR before the command, else env DOCKER_STUB_STATE):
images.json maps each tag to {id, from, created, pushed}; every call is appended to calls.log.
  build -t TAG [--no-cache] [-f DOCKERFILE] DIR   "builds" DIR's Dockerfile: the image id is the hash of
                                                  the Dockerfile and the files beside it; FROM is recorded
  tag SRC DST | push TAG | inspect TAG
Exit code 1 with a message on stderr for an unknown image or command, as docker does.

Usage: python3 stubs/docker_stub.py --state DIR build -t my/image:1 ./ctx
"""
import hashlib
import json
import os
import sys
import time


def main(argv):
    state = os.environ.get("DOCKER_STUB_STATE", os.path.expanduser("~/.docker-stub"))
    if len(argv) >= 2 and argv[0] == "--state":
        state, argv = argv[1], argv[2:]
    os.makedirs(state, exist_ok=True)
    with open(os.path.join(state, "calls.log"), "a") as f:
        f.write(json.dumps(argv) + "\n")
    path = os.path.join(state, "images.json")
    images = json.load(open(path)) if os.path.exists(path) else {}
    if not argv:
        return fail("usage: docker COMMAND")
    cmd, args = argv[0], argv[1:]
    if cmd == "build":
        tags, dockerfile, no_cache, ctx = [], None, False, None
        i = 0
        while i < len(args):
            a = args[i]
            if a in ("-t", "--tag"):
                tags.append(args[i + 1]); i += 1
            elif a in ("-f", "--file"):
                dockerfile = args[i + 1]; i += 1
            elif a == "--no-cache":
                no_cache = True
            else:
                ctx = a
            i += 1
        if ctx is None or not os.path.isdir(ctx):
            return fail("unable to prepare context: path %r not found" % ctx)
        dockerfile = dockerfile or os.path.join(ctx, "Dockerfile")
        if not os.path.isfile(dockerfile):
            return fail("failed to read dockerfile: %s" % dockerfile)
        lines = [l.strip() for l in open(dockerfile) if l.strip() and not l.strip().startswith("#")]
        if not lines or not lines[0].upper().startswith("FROM "):
            return fail("dockerfile must start with FROM")
        h = hashlib.sha256()
        for root, _, files in sorted(os.walk(ctx)):
            for n in sorted(files):
                p = os.path.join(root, n)
                h.update(os.path.relpath(p, ctx).encode())
                h.update(open(p, "rb").read())
        for n, l in enumerate(lines):
            print("Step %d/%d : %s" % (n + 1, len(lines), l))
        image_id = "sha256:" + h.hexdigest()
        for t in tags:
            images[t] = {"id": image_id, "from": lines[0].split()[1], "created": int(time.time()),
                         "noCache": no_cache, "pushed": False}
            print("Successfully tagged " + t)
        print("Successfully built " + image_id[7:19])
    elif cmd == "tag" and len(args) == 2:
        if args[0] not in images:
            return fail("Error response from daemon: No such image: " + args[0])
        images[args[1]] = dict(images[args[0]], pushed=False)
    elif cmd == "push" and len(args) == 1:
        if args[0] not in images:
            return fail("An image does not exist locally with the tag: " + args[0])
        images[args[0]]["pushed"] = True
        print("%s: digest: %s" % (args[0], images[args[0]]["id"]))
    elif cmd == "inspect" and len(args) == 1:
        if args[0] not in images:
            return fail("Error: No such object: " + args[0])
        print(json.dumps([dict(images[args[0]], tag=args[0])]))
    else:
        return fail("docker: '%s' is not a docker command" % cmd)
    json.dump(images, open(path, "w"), indent=1)
    return 0


def fail(msg):
    print(msg, file=sys.stderr)
    return 1


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
