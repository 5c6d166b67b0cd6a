#!/usr/bin/env python3
"""Stand-in for an SMTP mail server (the server that mail messaging channels reach through their
host/port settings). It speaks the few SMTP commands a mail client needs (EHLO/HELO, AUTH PLAIN and
LOGIN, MAIL FROM, RCPT TO, DATA, RSET, NOOP, QUIT) and delivers nothing: each received message is kept
as one file <n>.eml under --dir, its raw content (dot-unstuffed) after two headers giving the envelope
(X-Envelope-From, X-Envelope-To). With --user and --password, AUTH must give them; otherwise any
credentials pass and AUTH is optional.

Usage: python3 stubs/smtp_sink.py --port 0 --dir /tmp/mails [--user u --password p]
Prints "LISTENING <port>" once ready.
"""
import argparse
import base64
import itertools
import os
import socketserver
import sys
import threading

ARGS = None
COUNTER = itertools.count(1)
LOCK = threading.Lock()


class Handler(socketserver.StreamRequestHandler):
    def reply(self, line):
        self.wfile.write((line + "\r\n").encode("utf-8"))
        self.wfile.flush()

    def readline(self):
        line = self.rfile.readline()
        if not line:
            raise EOFError()
        return line.decode("utf-8", "replace").rstrip("\r\n")

    def check_auth(self, user, password):
        ok = ARGS.user is None or (user == ARGS.user and password == ARGS.password)
        self.authed = ok
        self.reply("235 2.7.0 Authentication successful" if ok else "535 5.7.8 Authentication credentials invalid")

    def auth(self, args):
        parts = args.split()
        mech = parts[0].upper() if parts else ""
        b64 = lambda s: base64.b64decode(s).decode("utf-8", "replace")
        if mech == "PLAIN":
            if len(parts) > 1:
                data = parts[1]
            else:
                self.reply("334 ")
                data = self.readline()
            fields = b64(data).split("\0")
            self.check_auth(fields[1] if len(fields) > 2 else "", fields[-1])
        elif mech == "LOGIN":
            if len(parts) > 1:
                user = b64(parts[1])
            else:
                self.reply("334 " + base64.b64encode(b"Username:").decode())
                user = b64(self.readline())
            self.reply("334 " + base64.b64encode(b"Password:").decode())
            self.check_auth(user, b64(self.readline()))
        else:
            self.reply("504 5.5.4 Unrecognized authentication type")

    def data(self):
        lines = []
        while True:
            line = self.rfile.readline()
            if not line:
                raise EOFError()
            if line.rstrip(b"\r\n") == b".":
                break
            lines.append(line[1:] if line.startswith(b"..") else line)
        head = "X-Envelope-From: %s\r\nX-Envelope-To: %s\r\n" % (self.sender, ", ".join(self.rcpts))
        with LOCK:
            n = next(COUNTER)
        path = os.path.join(ARGS.dir, "%d.eml" % n)
        with open(path + ".tmp", "wb") as f:
            f.write(head.encode("utf-8"))
            f.writelines(lines)
        os.rename(path + ".tmp", path)
        self.reply("250 2.0.0 Ok: kept as %d.eml" % n)

    def handle(self):
        self.sender, self.rcpts, self.authed = None, [], False
        self.reply("220 localhost SMTP sink ready")
        try:
            while True:
                line = self.readline()
                cmd, _, args = line.partition(" ")
                cmd = cmd.upper()
                if cmd == "EHLO":
                    self.reply("250-localhost")
                    self.reply("250-AUTH PLAIN LOGIN")
                    self.reply("250 8BITMIME")
                elif cmd == "HELO":
                    self.reply("250 localhost")
                elif cmd == "AUTH":
                    self.auth(args)
                elif cmd == "MAIL":
                    if ARGS.user is not None and not self.authed:
                        self.reply("530 5.7.0 Authentication required")
                        continue
                    self.sender, self.rcpts = args.partition(":")[2].strip().split(" ")[0].strip("<>"), []
                    self.reply("250 2.1.0 Ok")
                elif cmd == "RCPT":
                    if self.sender is None:
                        self.reply("503 5.5.1 Need MAIL first")
                        continue
                    self.rcpts.append(args.partition(":")[2].strip().strip("<>"))
                    self.reply("250 2.1.5 Ok")
                elif cmd == "DATA":
                    if not self.rcpts:
                        self.reply("503 5.5.1 Need RCPT first")
                        continue
                    self.reply("354 End data with <CR><LF>.<CR><LF>")
                    self.data()
                    self.sender, self.rcpts = None, []
                elif cmd == "RSET":
                    self.sender, self.rcpts = None, []
                    self.reply("250 2.0.0 Ok")
                elif cmd == "NOOP":
                    self.reply("250 2.0.0 Ok")
                elif cmd == "QUIT":
                    self.reply("221 2.0.0 Bye")
                    return
                else:
                    self.reply("502 5.5.2 Command not implemented")
        except (EOFError, ConnectionError):
            return


def main():
    global ARGS
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=0)
    ap.add_argument("--dir", required=True)
    ap.add_argument("--user")
    ap.add_argument("--password")
    ARGS = ap.parse_args()
    os.makedirs(ARGS.dir, exist_ok=True)
    socketserver.ThreadingTCPServer.daemon_threads = True
    server = socketserver.ThreadingTCPServer(("localhost", ARGS.port), Handler)
    print("LISTENING %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    sys.exit(main())
