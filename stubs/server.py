#!/usr/bin/env python3
"""Stand-in for the owner's retrieve server, for running the Android app against this machine.

It is not that server: it keeps everything in memory (optionally mirrored to --data FILE) and
implements only the endpoints the app calls (ApiClient and the pair/update calls). Every answer is
built from what it received or was configured with. Python 3 standard library only.

    python3 stubs/server.py [--port 8787] [--token T] [--pair-code CODE] [--account A]
                            [--apk FILE --apk-version-code N --apk-version-name V] [--data FILE]
"""
import argparse
import hashlib
import json
import os
import secrets
import string
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

SOURCES = ["usage", "location", "activity", "ambient", "health"]
LOCK = threading.Lock()
STORE = {
    "tokens": {},        # token -> device {"name", "model", "account"}
    "facts": {},         # id -> fact
    "points": [],
    "samples": [],
    "origins": [],
    "logs": {},          # id -> entry
    "places": {},        # placeKey -> label
    "clients": [],       # "client" objects as received
    "config": {"version": 1, "enabled": True, "sources": {s: True for s in SOURCES}},
    "pair": {"code": None, "used": False},
}
ARGS = None


def save():
    if ARGS.data:
        tmp = ARGS.data + ".tmp"
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(STORE, f, ensure_ascii=False, indent=1)
        os.replace(tmp, ARGS.data)


def counts():
    return {k: len(STORE[k]) for k in ("tokens", "facts", "points", "samples", "logs", "places")}


class Handler(BaseHTTPRequestHandler):
    server_version = "retrieve-stub/1"

    def log_message(self, fmt, *args):  # the one line per request is printed by reply()
        pass

    def reply(self, code, obj, note=""):
        data = json.dumps(obj, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        c = " ".join(f"{k}={v}" for k, v in counts().items())
        print(f"{self.command} {self.path} -> {code}{' ' + note if note else ''} [{c}]", flush=True)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            return json.loads(raw or b"{}")
        except ValueError:
            return None

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def base(self):
        return "http://" + (self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}")

    def apk_info(self):
        if not ARGS.apk:
            return None
        with open(ARGS.apk, "rb") as f:
            return hashlib.sha256(f.read()).hexdigest()

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        url = urlparse(self.path)
        path = url.path.rstrip("/") or "/"
        if method == "GET" and path == "/health":
            key = self.token() or self.headers.get("X-API-Key")
            return self.reply(200, {"status": "ok", "authenticated": key in STORE["tokens"]})
        if method == "GET" and path == "/api/app/version":
            sha = self.apk_info()
            if sha is None:
                return self.reply(404, {"error": "no apk configured"})
            return self.reply(200, {
                "versionCode": ARGS.apk_version_code, "versionName": ARGS.apk_version_name,
                "downloadUrl": self.base() + "/download/retrieve-latest.apk", "sha256": sha,
                "packageName": "live.retrieve.android", "releaseNotes": ARGS.apk_notes})
        if method == "GET" and path == "/download/retrieve-latest.apk":
            if not ARGS.apk:
                return self.reply(404, {"error": "no apk configured"})
            with open(ARGS.apk, "rb") as f:
                data = f.read()
            self.send_response(200)
            self.send_header("Content-Type", "application/vnd.android.package-archive")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
            print(f"GET {self.path} -> 200 bytes={len(data)}", flush=True)
            return
        if path.startswith("/api/devices/pair/"):
            return self.pair(method, path[len("/api/devices/pair/"):])
        if path.startswith("/admin/"):
            if self.client_address[0] not in ("127.0.0.1", "::1"):
                return self.reply(403, {"error": "loopback only"})
            if method == "GET" and path == "/admin/state":
                with LOCK:
                    return self.reply(200, {"counts": counts(), "store": STORE})
            if method == "PUT" and path == "/admin/agent-config":
                b = self.body()
                if not isinstance(b, dict):
                    return self.reply(400, {"error": "JSON object expected"})
                with LOCK:
                    cur = STORE["config"]
                    STORE["config"] = {"version": cur["version"] + 1,
                                       "enabled": bool(b.get("enabled", cur["enabled"])),
                                       "sources": b.get("sources", cur["sources"])}
                    save()
                    return self.reply(200, STORE["config"], f"config v{STORE['config']['version']}")
        if path.startswith("/api/"):
            if self.token() not in STORE["tokens"]:
                return self.reply(401, {"error": "token rejected"})
            if method == "GET" and path == "/api/agent/config":
                since = parse_qs(url.query).get("since", ["?"])[0]
                return self.reply(200, STORE["config"], f"since={since}")
            if method == "POST":
                b = self.body()
                if not isinstance(b, dict):
                    return self.reply(400, {"error": "JSON object expected"})
                with LOCK:
                    if isinstance(b.get("client"), dict):
                        STORE["clients"].append(b["client"])
                    out = self.post(path, b)
                    if out is not None:
                        save()
                if out is not None:
                    return self.reply(200, *out)
        self.reply(404, {"error": "not found"})

    def post(self, path, b):
        """Stores one POST body; returns (answer, note) or None for an unknown path."""
        if path == "/api/facts/batch":
            ids, rejected = [], []
            for i, f in enumerate(b.get("facts") or []):
                if not (isinstance(f, dict) and f.get("id") and f.get("title") and f.get("startedAt")):
                    rejected.append(i)
                    continue
                STORE["facts"][f["id"]] = dict(f, deviceId=b.get("deviceId"))
                ids.append(f["id"])
            return {"ids": ids, "rejected": rejected}, f"stored={len(ids)} rejected={len(rejected)}"
        if path in ("/api/signals/location", "/api/health/samples"):
            key, items, need = (("points", b.get("points"), ("t", "lat", "lon"))
                                if path == "/api/signals/location" else
                                ("samples", b.get("samples"), ("m", "t", "v")))
            rejected = []
            for i, p in enumerate(items or []):
                if isinstance(p, dict) and all(k in p for k in need):
                    STORE[key].append(dict(p, deviceId=b.get("deviceId")))
                else:
                    rejected.append(i)
            n = len(items or []) - len(rejected)
            for o in b.get("origins") or []:
                if o not in STORE["origins"]:
                    STORE["origins"].append(o)
            origins = ",".join(str(o.get("pkg") if isinstance(o, dict) else o) for o in b.get("origins") or [])
            return {"accepted": n, "rejected": rejected}, f"accepted={n} rejected={len(rejected)}" + (
                f" origins={origins}" if key == "samples" else "")
        if path == "/api/devices/logs":
            new = 0
            for e in b.get("logs") or []:
                if isinstance(e, dict) and e.get("id") and e["id"] not in STORE["logs"]:
                    STORE["logs"][e["id"]] = e
                    new += 1
            return {"accepted": new}, f"new={new}"
        if path == "/api/places/confirm":
            STORE["places"][str(b.get("placeKey"))] = b.get("label")
            return {"ok": True}, f"place={b.get('placeKey')}"
        return None

    def pair(self, method, rest):
        p = STORE["pair"]
        if method == "POST" and rest == "claim":
            b = self.body() or {}
            code = str(b.get("code", "")).upper()
            with LOCK:
                if code != p["code"]:
                    return self.reply(404, {"error": "код не найден"})
                if p["used"]:
                    return self.reply(410, {"error": "код уже использован"})
                token = secrets.token_urlsafe(24)
                name = b.get("name") or b.get("model") or "Android"
                STORE["tokens"][token] = {"name": name, "model": b.get("model"), "account": ARGS.account}
                p["used"] = True
                save()
            return self.reply(200, {"token": token, "name": name, "account": ARGS.account}, f"paired {name}")
        if method == "GET" and rest.upper() == p["code"]:
            if p["used"]:
                return self.reply(410, {"error": "код уже использован"})
            return self.reply(200, {"account": ARGS.account})
        self.reply(404, {"error": "код не найден"})


def main():
    global ARGS
    ap = argparse.ArgumentParser(description="retrieve server stand-in")
    ap.add_argument("--port", type=int, default=8787, help="0 picks a free port")
    ap.add_argument("--token", action="append", default=[], help="pre-registered device token")
    ap.add_argument("--pair-code", help="8 chars A-Z0-9; random when left out")
    ap.add_argument("--account", default="owner@example")
    ap.add_argument("--apk", help="APK served by /api/app/version and the download")
    ap.add_argument("--apk-version-code", type=int, default=0)
    ap.add_argument("--apk-version-name", default="")
    ap.add_argument("--apk-notes", default="", help="releaseNotes of /api/app/version")
    ap.add_argument("--data", help="write the whole store as JSON here after each change")
    ARGS = ap.parse_args()
    for t in ARGS.token:
        STORE["tokens"][t] = {"name": "pre-registered", "model": None, "account": ARGS.account}
    alphabet = string.ascii_uppercase + string.digits
    code = (ARGS.pair_code or "".join(secrets.choice(alphabet) for _ in range(8))).upper()
    if len(code) != 8 or any(c not in alphabet for c in code):
        sys.exit("--pair-code must be 8 chars A-Z0-9")
    STORE["pair"]["code"] = code
    httpd = ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler)
    port = httpd.server_address[1]
    print(f"listening on http://127.0.0.1:{port}", flush=True)
    print(f"pair code: {code}", flush=True)
    print(f"pair link: retrieve://pair?code={code}&server=http://127.0.0.1:{port}", flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
