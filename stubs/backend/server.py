#!/usr/bin/env python3
"""Stand-in for the catalog backend the app talks to, which this project cannot have.

Serves the app's backend API (JSON over HTTP GET) from catalog.json beside this file:
  /api/home, /api/search?q=, /api/detail?id=, /api/play?id=&se=&ep=&detailPath=, /api/ad-config
and the files the play data points at: WAV streams it generates (/media/...) and captions (/subs/...).

Usage: python3 stubs/backend/server.py PORT
"""
import io
import json
import math
import os
import struct
import sys
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json")) as f:
    CATALOG = json.load(f)
ITEMS = {item["subjectId"]: item for item in CATALOG["items"]}
QUALITIES = ["1080", "720", "360"]


def public(item):
    return {k: v for k, v in item.items() if k not in ("seasons", "unlisted")}


def listed():
    return [item for item in CATALOG["items"] if not item.get("unlisted")]


def home():
    by_score = sorted(listed(), key=lambda item: float(item["score"]), reverse=True)
    newest = sorted(listed(), key=lambda item: item["releaseDate"], reverse=True)
    return {
        "hero": [public(item) for item in by_score[:3]],
        "sections": [
            {"title": "New Releases", "items": [public(item) for item in newest]},
            {"title": "Top Rated Movies", "items": [public(i) for i in by_score if i["subjectType"] == 1]},
            {"title": "Top Rated Series", "items": [public(i) for i in by_score if i["subjectType"] == 2]},
        ],
    }


def search(query):
    q = query.strip().lower()
    return {"items": [public(item) for item in listed()
                      if q and (q in item["title"].lower() or q in item["genre"].lower())]}


def episodes_of(season):
    if "episodes" in season:
        return [ep["episode"] for ep in season["episodes"]]
    if "allEp" in season:
        return [int(n) for n in season["allEp"].split(",") if n.strip()]
    if "maxEp" in season:
        return list(range(1, season["maxEp"] + 1))
    own = ITEMS.get(season.get("subjectId"))
    return [n for s in (own or {}).get("seasons", []) if s["season"] == season["season"] for n in episodes_of(s)]


def play(base, item_id, se, ep):
    item = ITEMS[item_id]
    if item["subjectType"] == 2 and ep not in [n for s in item.get("seasons", [])
                                               if s["season"] == se for n in episodes_of(s)]:
        return {"streams": [], "captions": []}
    return {
        "streams": [{"resolution": q, "format": "MP4", "stream_url": "%s/media/%s-%d-%d-%s.wav" % (base, item_id, se, ep, q)}
                    for q in QUALITIES],
        "captions": [{"lang": "en", "label": "English", "url": "%s/subs/%s-%d-%d-en.srt" % (base, item_id, se, ep)},
                     {"lang": "es", "label": "Spanish", "url": "%s/subs/%s-%d-%d-es.vtt" % (base, item_id, se, ep)}],
    }


def wav(name):
    """Ten seconds of a tone, its pitch taken from the quality in the name."""
    rate, seconds = 8000, 10
    pitch = 220 + 2 * int(name.rsplit("-", 1)[-1])
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * pitch * i / rate)))
                               for i in range(rate * seconds)))
    return out.getvalue()


def captions(name):
    item_id, se, ep, lang = name.rsplit("-", 3)
    title = ITEMS[item_id]["title"] + (" S%sE%s" % (se, ep) if se != "0" else "")
    lines = [title, "(%s)" % lang.upper()]
    if lang == "en":
        return "".join("%d\n00:00:%02d,000 --> 00:00:%02d,500\n%s\n\n" % (i + 1, 1 + 4 * i, 3 + 4 * i, text)
                       for i, text in enumerate(lines))
    return "WEBVTT\n\n" + "".join("00:%02d.000 --> 00:%02d.500\n%s\n\n" % (1 + 4 * i, 3 + 4 * i, text)
                                  for i, text in enumerate(lines))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        args = {k: v[0] for k, v in parse_qs(url.query).items()}
        base = "http://%s" % self.headers.get("Host", "127.0.0.1")
        try:
            if url.path == "/api/home":
                return self.send(200, home())
            if url.path == "/api/search":
                return self.send(200, search(args.get("q", "")))
            if url.path == "/api/ad-config":
                return self.send(200, CATALOG["adConfig"])
            if url.path == "/api/detail" and args.get("id") in ITEMS:
                item = ITEMS[args["id"]]
                return self.send(200, {"subject": public(item), "seasons": item.get("seasons", [])})
            if url.path == "/api/play" and args.get("id") in ITEMS:
                return self.send(200, play(base, args["id"], int(args.get("se", 0)), int(args.get("ep", 0))))
            if url.path.startswith("/media/") and url.path.endswith(".wav"):
                return self.send(200, wav(url.path[7:-4]), "audio/wav")
            if url.path.startswith("/subs/"):
                name, ext = os.path.splitext(url.path[6:])
                return self.send(200, captions(name), "text/vtt" if ext == ".vtt" else "application/x-subrip")
        except (KeyError, ValueError):
            pass
        self.send(404, {"error": "not found"})

    def send(self, status, body, content_type="application/json"):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
