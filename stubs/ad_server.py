#!/usr/bin/env python3
"""Stand-in for the ad server, for trying the SDK on this machine; not the real server.

It serves the interstitial and rewarded lists from campaigns.json beside it, with media, icon,
end-card and APK URLs pointing at itself and each media hash the MD5 of the file it serves from
files/; it serves those files, answers every report with code 0 and prints each request it got.
The country it answers is the one the SDK sent, else the one in the device info's language.
Usage: python3 stubs/ad_server.py [port]   (default 18080, WudiAdConfigs.SERVER_URL's port)
"""
import hashlib
import json
import os
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
FILES = os.path.join(HERE, "files")
LISTS = {"/interstitial/list": "interstitial", "/rewarded/list": "rewarded"}


def md5(name):
    with open(os.path.join(FILES, name), "rb") as f:
        return hashlib.md5(f.read()).hexdigest()


def country_of(form):
    if form.get("country"):
        return form["country"]
    language = json.loads(form.get("device_info") or "{}").get("language", "")
    return language.rpartition("-")[2]


def campaigns(kind, base):
    with open(os.path.join(HERE, "campaigns.json")) as f:
        listed = json.load(f)[kind]
    for campaign in listed:
        media = campaign["media"]
        name = media.pop("file")
        media.update(url=base + name, hash=md5(name), icon=base + media["icon"], end_card=base + media["end_card"])
        if campaign["apk"]:
            campaign["apk"] = base + campaign["apk"]
    return listed


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send(self, status, body, content_type):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        print("[ad server] GET %s" % self.path, flush=True)
        name = os.path.basename(self.path)
        path = os.path.join(FILES, name)
        if self.path.startswith("/files/") and os.path.isfile(path):
            with open(path, "rb") as f:
                self.send(200, f.read(), "text/html" if name.endswith(".html") else "application/octet-stream")
        else:
            self.send(404, b"", "text/plain")

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode()).items()}
        print("[ad server] POST %s %s" % (self.path, json.dumps(form)), flush=True)
        answer = {"code": 0, "time": int(time.time()), "country": country_of(form)}
        if self.path in LISTS:
            base = "http://%s/files/" % self.headers["Host"]
            answer["data"] = {"group": 1, "videos": campaigns(LISTS[self.path], base)}
        self.send(200, json.dumps(answer).encode(), "application/json")


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 18080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("[ad server] listening on 127.0.0.1:%d" % port, flush=True)
    server.serve_forever()
