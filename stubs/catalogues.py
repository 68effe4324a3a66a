# Stand-ins for the two outside catalogues DNA Media TV searches when a member requests a title:
# TVmaze's show search (GET /search/shows?q=, default http://127.0.0.1:8097) and the iTunes
# Search API for films (GET /search?term=&media=movie&entity=movie&limit=&country=, default
# http://127.0.0.1:8098). Each searches its own few titles in stubs/data/catalogues.json.
import json
import os
import re

from common import HttpError, json_reply

HERE = os.path.dirname(os.path.abspath(__file__))


def words(text):
    return re.findall(r"[a-z0-9]+", text.lower())


def match_score(query, name):
    """0 when the name does not match; else higher for closer matches (1.0 = the same words)."""
    q, n = words(query), words(name)
    if not q:
        return 0
    if q == n:
        return 1.0
    qs, ns = " ".join(q), " ".join(n)
    if qs in ns:  # a phrase of the name; whole words score higher than part of a word
        whole = (" %s " % qs) in (" %s " % ns)
        return round((0.7 if whole else 0.5) + 0.25 * len(qs) / len(ns), 4)
    if all(any(w.startswith(x) for w in n) for x in q):  # every query word starts a word of the name
        return round(0.3 + 0.3 * len(q) / len(n), 4)
    return 0


def load(section, data_path=None):
    with open(data_path or os.path.join(HERE, "data", "catalogues.json"), encoding="utf-8") as f:
        return json.load(f)[section]


class TvMaze:
    def __init__(self, data_path=None):
        self.shows = load("tvmaze", data_path)

    def show(self, s):
        channel = lambda k: {"id": sum(map(ord, s[k])), "name": s[k]} if s.get(k) else None
        return {"id": s["id"], "name": s["name"], "type": "Scripted", "language": "English",
                "genres": s.get("genres", []), "status": "Running", "premiered": s["premiered"],
                "network": channel("network"), "webChannel": channel("webChannel"), "summary": s["summary"]}

    def handle(self, req):
        if req.method != "GET" or req.path.rstrip("/") != "/search/shows":
            raise HttpError(404, {"name": "Not Found", "message": "Page not found.", "code": 0, "status": 404})
        q = req.q.get("q", "").strip()
        if not q:
            raise HttpError(400, {"name": "Bad Request", "message": "Missing required parameters: q", "code": 0, "status": 400})
        hits = [(match_score(q, s["name"]), s) for s in self.shows]
        hits = sorted((h for h in hits if h[0] > 0), key=lambda h: -h[0])[:10]
        return json_reply(200, [{"score": sc, "show": self.show(s)} for sc, s in hits])


class ITunes:
    def __init__(self, data_path=None):
        self.films = load("itunes", data_path)

    def track(self, f, country):
        return {"wrapperType": "track", "kind": "feature-movie", "trackId": f["trackId"], "artistName": f["artistName"],
                "trackName": f["trackName"], "trackCensoredName": f["trackName"],
                "releaseDate": f["releaseDate"] + "T07:00:00Z", "primaryGenreName": f["primaryGenreName"],
                "trackTimeMillis": f["minutes"] * 60000, "contentAdvisoryRating": f["rating"],
                "country": country, "currency": "USD", "trackPrice": 14.99,
                **{k: f[k] for k in ("shortDescription", "longDescription") if k in f}}

    def handle(self, req):
        if req.method != "GET" or req.path.rstrip("/") != "/search":
            raise HttpError(404, {"errorMessage": "Not found"})
        term = req.q.get("term", "").strip()
        if not term:
            raise HttpError(400, {"errorMessage": "Invalid value(s) for key(s): [term]",
                                  "queryParameters": {"term": "", "media": req.q.get("media", "all")}})
        media, entity = req.q.get("media", "all").lower(), req.q.get("entity", "").lower()
        try:
            limit = max(1, min(int(req.q.get("limit") or 50), 200))
        except ValueError:
            raise HttpError(400, {"errorMessage": "Invalid value(s) for key(s): [limit]"})
        country = "USA" if req.q.get("country", "US").upper() in ("US", "USA") else req.q["country"].upper()
        films = self.films if media in ("movie", "all") and entity in ("", "movie") else []
        hits = [(match_score(term, f["trackName"]), f) for f in films]
        hits = sorted((h for h in hits if h[0] > 0), key=lambda h: -h[0])[:limit]
        results = [self.track(f, country) for _, f in hits]
        return json_reply(200, {"resultCount": len(results), "results": results},
                          {"Content-Type": "text/javascript; charset=utf-8"})
