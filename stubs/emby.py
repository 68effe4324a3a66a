# Stand-in for the Emby media server that DNA Media TV talks to (default http://127.0.0.1:8096).
# It serves the Emby REST calls the app makes: sign-in and tokens, the user's views, item
# queries (parent, types, genres, search, ids, filters, sorting, paging), one item with its
# media sources, Resume, Next Up, seasons, episodes, genres, PlaybackInfo, playback reports
# (which update each user's play state), direct streams, an HLS playlist, subtitles and
# solid-colour PNG images. Library data: stubs/data/emby.json; placeholder media: stubs/media/.
# State lives in memory: every start begins from the data file.
import colorsys
import hashlib
import json
import os
import re
import struct
import threading
import uuid
import zlib
from urllib.parse import urlencode
from datetime import timedelta, timezone

from common import HttpError, json_reply, now_utc, parse_time

HERE = os.path.dirname(os.path.abspath(__file__))
TICKS_PER_MIN = 600_000_000
TEXT_SUBS = {"srt", "subrip", "ass", "ssa", "vtt", "webvtt"}
LANGS = {"eng": "English", "fra": "French", "spa": "Spanish", "deu": "German", "jpn": "Japanese"}
IMAGES = {  # image types each kind of item has
    "CollectionFolder": ["Primary"], "Movie": ["Primary", "Logo", "Backdrop"],
    "Series": ["Primary", "Thumb", "Logo", "Backdrop"], "Season": ["Primary"],
    "Episode": ["Primary"], "BoxSet": ["Primary", "Backdrop"],
}


def emby_date(d):
    return d.astimezone(timezone.utc).strftime("%Y-%m-%dT%H:%M:%S.0000000Z")


def tag(item_id, kind):
    return hashlib.md5(("%s/%s" % (item_id, kind)).encode()).hexdigest()[:12]


def sort_name(name):
    n = name.lower()
    for art in ("the ", "a ", "an "):
        if n.startswith(art):
            return n[len(art):]
    return n


def split(v, sep=","):
    return [x.strip() for x in (v or "").split(sep) if x.strip()]


def png(width, height, rgb):
    """A solid-colour RGB PNG made with zlib and struct."""
    row = b"\x00" + bytes(rgb) * width
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 6)) + chunk(b"IEND", b""))


def srt_to(fmt, srt):
    """Converts the SRT text to vtt or ass (srt is returned as is)."""
    cues = []
    for block in re.split(r"\n\s*\n", srt.strip()):
        lines = block.strip().splitlines()
        if len(lines) >= 2 and "-->" in lines[1]:
            a, b = [t.strip() for t in lines[1].split("-->")]
            cues.append((a, b, "\n".join(lines[2:])))
    if fmt == "vtt":
        return "WEBVTT\n\n" + "\n\n".join("%s --> %s\n%s" % (a.replace(",", "."), b.replace(",", "."), t)
                                          for a, b, t in cues) + "\n"
    if fmt in ("ass", "ssa"):
        def t(x):
            h, m, s = x.replace(",", ".").split(":")
            return "%d:%s:%05.2f" % (int(h), m, float(s))
        head = ("[Script Info]\nScriptType: v4.00+\n\n[V4+ Styles]\nFormat: Name, Fontname, Fontsize\n"
                "Style: Default,Arial,20\n\n[Events]\nFormat: Layer, Start, End, Style, Text\n")
        return head + "".join("Dialogue: 0,%s,%s,Default,%s\n" % (t(a), t(b), re.sub(r"</?i>", "", x).replace("\n", "\\N"))
                              for a, b, x in cues)
    return srt


class Emby:
    def __init__(self, data_path=None):
        with open(data_path or os.path.join(HERE, "data", "emby.json"), encoding="utf-8") as f:
            data = json.load(f)
        media = os.path.join(HERE, "media")
        with open(os.path.join(media, "placeholder.mp4"), "rb") as f:
            self.mp4 = f.read()
        with open(os.path.join(media, "placeholder.ts"), "rb") as f:
            self.ts = f.read()
        with open(os.path.join(media, "placeholder.srt"), encoding="utf-8") as f:
            self.srt = f.read()
        self.lock = threading.RLock()
        self.server = data["server"]
        self.users = {u["Id"]: u for u in data["users"]}
        self.tokens = {}      # token -> {"uid", "device", "client"}
        self.sessions = {}    # PlaySessionId -> {"uid", "item", "ticks"}
        self.items, self.children, self.order = {}, {}, []
        self.image_cache = {}
        self._load(data)

    # ---- library --------------------------------------------------------------------------------

    def _add(self, item, parent=None):
        item.setdefault("SortName", sort_name(item["Name"]))
        item["ParentId"] = parent
        self.items[item["Id"]] = item
        self.order.append(item["Id"])
        if parent:
            self.children.setdefault(parent, []).append(item["Id"])
        return item

    def _common(self, d, kind):
        prem = parse_time(d["Premiere"]) if d.get("Premiere") else None
        return {
            "Id": d["Id"], "Name": d["Name"], "Type": kind, "Overview": d.get("Overview"),
            "Genres": d.get("Genres", []), "CommunityRating": d.get("Rating"), "OfficialRating": d.get("Official"),
            "ProductionYear": prem.year if prem else None, "PremiereDate": emby_date(prem) if prem else None,
            "DateCreated": emby_date(parse_time(d.get("Added") or d.get("Premiere"))),
            "RunTimeTicks": d["Minutes"] * TICKS_PER_MIN if d.get("Minutes") else None,
            "Taglines": [d["Tagline"]] if d.get("Tagline") else [], "ProviderIds": {},
        }

    def _load(self, data):
        for lib in data["libraries"]:
            self._add({"Id": lib["Id"], "Name": lib["Name"], "Type": "CollectionFolder",
                       "CollectionType": lib["CollectionType"], "DateCreated": emby_date(parse_time("2023-01-01"))})
        movie_lib = next(l["Id"] for l in data["libraries"] if l["CollectionType"] == "movies")
        show_lib = next(l["Id"] for l in data["libraries"] if l["CollectionType"] == "tvshows")
        for d in data["movies"]:
            it = self._common(d, "Movie")
            it["_media"] = d.get("Media", {})
            self._add(it, movie_lib)
        for d in data["series"]:
            s = self._common(d, "Series")
            s["Status"] = d.get("Status")
            if d.get("End"):
                s["EndDate"] = emby_date(parse_time(d["End"]))
            s["RunTimeTicks"] = d["Minutes"] * TICKS_PER_MIN
            self._add(s, show_lib)
            prem = parse_time(d["Premiere"])
            for sn, names in enumerate(d["Seasons"], 1):
                season = self._add({
                    "Id": "%s%02d" % (d["Id"], sn), "Name": "Season %d" % sn, "Type": "Season", "IndexNumber": sn,
                    "SortName": "season %03d" % sn, "SeriesId": s["Id"], "SeriesName": s["Name"],
                    "ProductionYear": prem.year + sn - 1, "DateCreated": s["DateCreated"], "Genres": [],
                    "Overview": "Season %d of %s." % (sn, s["Name"])}, s["Id"])
                for en, name in enumerate(names, 1):
                    aired = prem + timedelta(days=365 * (sn - 1) + 7 * (en - 1))
                    self._add({
                        "Id": "%s%02d" % (season["Id"], en), "Name": name, "Type": "Episode",
                        "SortName": "%03d - %04d - %s" % (sn, en, name.lower()),
                        "IndexNumber": en, "ParentIndexNumber": sn, "SeasonId": season["Id"],
                        "SeasonName": season["Name"], "SeriesId": s["Id"], "SeriesName": s["Name"],
                        "Overview": "%s, season %d episode %d: %s." % (s["Name"], sn, en, name),
                        "ProductionYear": aired.year, "PremiereDate": emby_date(aired), "DateCreated": s["DateCreated"],
                        "RunTimeTicks": s["RunTimeTicks"], "CommunityRating": s["CommunityRating"],
                        "OfficialRating": s["OfficialRating"], "Genres": list(s["Genres"]), "Taglines": [],
                        "_media": {"Video": ["h264", 1280, 720]}}, season["Id"])
        for c in data["collections"]:
            self._add({"Id": c["Id"], "Name": c["Name"], "Type": "BoxSet", "Overview": c.get("Overview"),
                       "DateCreated": emby_date(parse_time("2024-01-01")), "Genres": [], "_members": c["Items"]})
            self.children[c["Id"]] = list(c["Items"])
        # play state: (uid, item id) -> user data
        self.userdata = {}
        by_name = {u["Name"].lower(): u["Id"] for u in self.users.values()}
        for name, entries in data.get("playstate", {}).items():
            for item_id, e in entries.items():
                it = self.items[item_id]
                ud = self._ud(by_name[name.lower()], item_id)
                ud["Played"] = bool(e.get("Played"))
                ud["PlayCount"] = e.get("Count", 0)
                ud["IsFavorite"] = bool(e.get("Favorite"))
                if e.get("Min"):
                    ud["PlaybackPositionTicks"] = e["Min"] * TICKS_PER_MIN
                if e.get("Last"):
                    ud["LastPlayedDate"] = emby_date(parse_time(e["Last"]))

    def _ud(self, uid, item_id):
        return self.userdata.setdefault((uid, item_id), {
            "PlaybackPositionTicks": 0, "PlayCount": 0, "IsFavorite": False, "Played": False})

    def descendants(self, item_id):
        out = []
        for c in self.children.get(item_id, []):
            out.append(c)
            if self.items[c]["Type"] != "BoxSet":
                out.extend(self.descendants(c))
        return out

    def episodes_of(self, series_id):
        return [self.items[i] for i in self.descendants(series_id) if self.items[i]["Type"] == "Episode"]

    # ---- JSON for the client ---------------------------------------------------------------------

    def user_data(self, uid, it):
        if it["Type"] in ("Series", "Season", "BoxSet", "CollectionFolder"):
            eps = [self.items[i] for i in self.descendants(it["Id"]) if self.items[i]["Type"] in ("Episode", "Movie")]
            played = sum(1 for e in eps if self._ud(uid, e["Id"])["Played"])
            ud = dict(self._ud(uid, it["Id"]))
            ud.update({"UnplayedItemCount": len(eps) - played, "Played": bool(eps) and played == len(eps),
                       "PlayCount": sum(self._ud(uid, e["Id"])["PlayCount"] for e in eps),
                       "PlayedPercentage": round(100.0 * played / len(eps), 1) if eps else 0})
            last = [self._ud(uid, e["Id"]).get("LastPlayedDate") for e in eps]
            if any(last):
                ud["LastPlayedDate"] = max(x for x in last if x)
        else:
            ud = dict(self._ud(uid, it["Id"]))
            pos, rt = ud["PlaybackPositionTicks"], it.get("RunTimeTicks")
            if pos and rt:
                ud["PlayedPercentage"] = round(100.0 * pos / rt, 2)
        ud["Key"] = it["Id"]
        return ud

    def dto(self, uid, it, media=False, token=None):
        out = {k: v for k, v in it.items() if not k.startswith("_") and v is not None}
        kind = it["Type"]
        out.update({"ServerId": self.server["Id"], "IsFolder": kind not in ("Movie", "Episode"),
                    "ImageTags": {t: tag(it["Id"], t) for t in IMAGES[kind] if t != "Backdrop"},
                    "BackdropImageTags": [tag(it["Id"], "Backdrop")] if "Backdrop" in IMAGES[kind] else []})
        out["PrimaryImageAspectRatio"] = 16 / 9 if kind in ("Episode", "CollectionFolder") else 2 / 3
        if kind in ("Movie", "Episode"):
            out.update({"MediaType": "Video", "LocationType": "FileSystem"})
        if out["IsFolder"]:
            out["ChildCount"] = len(self.children.get(it["Id"], []))
        if kind == "BoxSet":
            out["RecursiveItemCount"] = len(self.descendants(it["Id"]))
            out["DisplayOrder"] = "PremiereDate"
        if it.get("SeriesId"):
            s = it["SeriesId"]
            out.update({"SeriesPrimaryImageTag": tag(s, "Primary"), "ParentBackdropItemId": s,
                        "ParentBackdropImageTags": [tag(s, "Backdrop")], "ParentThumbItemId": s,
                        "ParentThumbImageTag": tag(s, "Thumb")})
        if uid:
            out["UserData"] = self.user_data(uid, it)
        if media and "_media" in it:
            out["MediaSources"] = [self.media_source(it, token)]
            out["MediaStreams"] = out["MediaSources"][0]["MediaStreams"]
        return out

    def source_id(self, it):
        return hashlib.md5(("source/" + it["Id"]).encode()).hexdigest()

    def media_source(self, it, token=None, play_session=None, audio=None, sub=None):
        m = it["_media"]
        container = m.get("Container", "mp4")
        direct = m.get("DirectPlay", True)
        msid = self.source_id(it)
        vcodec, w, h = m.get("Video", ["h264", 1920, 1080])
        streams = [{"Index": 0, "Type": "Video", "Codec": vcodec, "Width": w, "Height": h, "AspectRatio": "16:9",
                    "DisplayTitle": "%s %s" % ("4K" if h >= 2160 else "%dp" % h, vcodec.upper()),
                    "IsDefault": True, "IsForced": False, "IsExternal": False, "IsTextSubtitleStream": False,
                    "IsInterlaced": False, "BitRate": 8_000_000 if h >= 2160 else 3_000_000, "Language": None}]
        for codec, lang, ch in m.get("Audio", [["aac", "eng", 2]]):
            layout = {1: "mono", 2: "stereo", 6: "5.1"}.get(ch, "%d ch" % ch)
            first = not any(s["Type"] == "Audio" for s in streams)
            streams.append({"Index": len(streams), "Type": "Audio", "Codec": codec, "Language": lang,
                            "DisplayLanguage": LANGS.get(lang, lang), "Channels": ch, "ChannelLayout": layout,
                            "Title": "%s %s" % (LANGS.get(lang, lang), layout),
                            "DisplayTitle": "%s %s %s%s" % (LANGS.get(lang, lang), codec.upper(), layout,
                                                            " (Default)" if first else ""),
                            "IsDefault": first, "IsForced": False, "IsExternal": False, "IsTextSubtitleStream": False})
        for codec, lang, forced in m.get("Subs", [["srt", "eng", False]]):
            text = codec.lower() in TEXT_SUBS
            s = {"Index": len(streams), "Type": "Subtitle", "Codec": codec.lower(), "Language": lang,
                 "DisplayLanguage": LANGS.get(lang, lang), "Title": LANGS.get(lang, lang) + (" (Forced)" if forced else ""),
                 "DisplayTitle": "%s (%s)%s" % (LANGS.get(lang, lang), codec.upper(), " Forced" if forced else ""),
                 "IsDefault": False, "IsForced": forced, "IsExternal": text and direct,
                 "IsTextSubtitleStream": text, "SupportsExternalStream": text}
            if text and play_session is not None:
                fmt = {"subrip": "srt", "webvtt": "vtt"}.get(codec.lower(), codec.lower())
                s["DeliveryMethod"] = "External"
                s["DeliveryUrl"] = "/Videos/%s/%s/Subtitles/%d/0/Stream.%s%s" % (
                    it["Id"], msid, s["Index"], fmt, "?api_key=" + token if token else "")
            elif play_session is not None:
                s["DeliveryMethod"] = "Encode"
            streams.append(s)
        audio_idx = [s["Index"] for s in streams if s["Type"] == "Audio"]
        sub_idx = [s["Index"] for s in streams if s["Type"] == "Subtitle"]
        forced = [s["Index"] for s in streams if s["Type"] == "Subtitle" and s["IsForced"]]
        src = {"Protocol": "File", "Id": msid, "Type": "Default", "Container": container, "Name": it["Name"],
               "Path": "/media/%s.%s" % (re.sub(r"\W+", "_", it["Name"]), container), "IsRemote": False,
               "Size": len(self.mp4), "RunTimeTicks": it.get("RunTimeTicks"), "Bitrate": streams[0]["BitRate"] + 256_000,
               "SupportsDirectPlay": direct, "SupportsDirectStream": direct, "SupportsTranscoding": True,
               "MediaStreams": streams,
               "DefaultAudioStreamIndex": audio if audio in audio_idx else audio_idx[0]}
        if sub in sub_idx:
            src["DefaultSubtitleStreamIndex"] = sub
        elif forced and sub is None:   # -1 asks for no subtitles at all
            src["DefaultSubtitleStreamIndex"] = forced[0]
        if not direct and play_session is not None:
            q = "MediaSourceId=%s&PlaySessionId=%s&VideoCodec=h264&AudioCodec=aac&AudioStreamIndex=%d" % (
                msid, play_session, src["DefaultAudioStreamIndex"])
            if "DefaultSubtitleStreamIndex" in src:
                q += "&SubtitleStreamIndex=%d" % src["DefaultSubtitleStreamIndex"]
            src.update({"TranscodingUrl": "/Videos/%s/master.m3u8?%s&SegmentContainer=ts&TranscodingMaxAudioChannels=2"
                                          % (it["Id"], q),
                        "TranscodingSubProtocol": "hls", "TranscodingContainer": "ts"})
        return src

    # ---- queries --------------------------------------------------------------------------------

    def sort(self, uid, items, sort_by, orders):
        keys = split(sort_by) or ["SortName"]
        orders = split(orders) or ["Ascending"]
        for i in reversed(range(len(keys))):
            k = keys[i].lower()
            desc = (orders[i] if i < len(orders) else orders[-1]).lower().startswith("desc")
            def val(it, k=k):
                ud = self.user_data(uid, it) if uid else {}
                v = {"sortname": it["SortName"], "name": it["Name"].lower(), "datecreated": it.get("DateCreated"),
                     "premieredate": it.get("PremiereDate"), "communityrating": it.get("CommunityRating"),
                     "productionyear": it.get("ProductionYear"), "runtime": it.get("RunTimeTicks"),
                     "playcount": ud.get("PlayCount", 0), "dateplayed": ud.get("LastPlayedDate"),
                     }.get(k, it["SortName"])
                return (v is not None, v if v is not None else 0)
            items.sort(key=val, reverse=desc)
        return items

    def query(self, uid, q):
        """Filters, sorts and pages items the way /Users/{id}/Items does."""
        recursive = q.get("recursive", "false").lower() == "true"
        if q.get("ids"):
            pool = [self.items[i] for i in split(q["ids"]) if i in self.items]
        elif q.get("parentid"):
            parent = self.items.get(q["parentid"])
            if not parent:
                raise HttpError(404, "Item not found: " + q["parentid"])
            ids = self.descendants(parent["Id"]) if recursive else self.children.get(parent["Id"], [])
            if parent["Type"] == "BoxSet" and recursive:  # a collection's children and what they hold
                ids = [d for c in self.children[parent["Id"]] for d in [c] + self.descendants(c)]
            pool = [self.items[i] for i in ids]
        elif recursive:
            pool = [self.items[i] for i in self.order if self.items[i]["Type"] != "CollectionFolder"]
        else:
            pool = [self.items[i] for i in self.order if self.items[i]["Type"] == "CollectionFolder"]
        types = {t.lower() for t in split(q.get("includeitemtypes"))}
        if types:
            pool = [it for it in pool if it["Type"].lower() in types]
        if q.get("mediatypes"):
            pool = [it for it in pool if it["Type"] in ("Movie", "Episode")]
        genres = {g.lower() for g in split(q.get("genres"), "|")}
        if genres:
            pool = [it for it in pool if genres & {g.lower() for g in it.get("Genres", [])}]
        term = (q.get("searchterm") or "").strip().lower()
        if term:
            pool = [it for it in pool if term in it["Name"].lower() or term in it["SortName"]]
        flags = {f.lower() for f in split(q.get("filters"))}
        for name in ("isfavorite", "isplayed"):
            if q.get(name, "").lower() in ("true", "false"):
                flags.add(name if q[name].lower() == "true" else {"isfavorite": "isnotfavorite", "isplayed": "isunplayed"}[name])
        tests = {"isfavorite": lambda ud, it: ud["IsFavorite"], "isnotfavorite": lambda ud, it: not ud["IsFavorite"],
                 "isplayed": lambda ud, it: ud["Played"], "isunplayed": lambda ud, it: not ud["Played"],
                 "isresumable": lambda ud, it: ud.get("PlaybackPositionTicks", 0) > 0 and not ud["Played"],
                 "isfolder": lambda ud, it: it["Type"] not in ("Movie", "Episode"),
                 "isnotfolder": lambda ud, it: it["Type"] in ("Movie", "Episode")}
        for f in flags:
            if f in tests:
                pool = [it for it in pool if tests[f](self.user_data(uid, it), it)]
        if q.get("sortby") or not q.get("ids"):
            pool = self.sort(uid, list(pool), q.get("sortby"), q.get("sortorder"))
        total = len(pool)
        start = int(q.get("startindex") or 0)
        page = pool[start:start + int(q["limit"])] if q.get("limit", "") != "" else pool[start:]
        return page, total

    def page(self, uid, items, total=None, media=False, token=None):
        return json_reply(200, {"Items": [self.dto(uid, it, media, token) for it in items],
                                "TotalRecordCount": len(items) if total is None else total})

    def resume(self, uid, q):
        pool = [self.items[i] for i in self.order if self.items[i]["Type"] in ("Movie", "Episode")]
        pool = [it for it in pool if self._ud(uid, it["Id"])["PlaybackPositionTicks"] > 0
                and not self._ud(uid, it["Id"])["Played"]]
        types = {t.lower() for t in split(q.get("includeitemtypes"))}
        if types:
            pool = [it for it in pool if it["Type"].lower() in types]
        if q.get("parentid"):
            inside = set(self.descendants(q["parentid"]))
            pool = [it for it in pool if it["Id"] in inside]
        pool.sort(key=lambda it: self._ud(uid, it["Id"]).get("LastPlayedDate") or "", reverse=True)
        start = int(q.get("startindex") or 0)
        return pool[start:start + int(q.get("limit") or 100)], len(pool)

    def next_up(self, uid, q):
        wanted = q.get("seriesid")
        series = [self.items[wanted]] if wanted in self.items else [] if wanted else \
            [self.items[i] for i in self.order if self.items[i]["Type"] == "Series"]
        found = []
        for s in series:
            eps = sorted(self.episodes_of(s["Id"]), key=lambda e: (e["ParentIndexNumber"], e["IndexNumber"]))
            uds = [self._ud(uid, e["Id"]) for e in eps]
            last = max((i for i, u in enumerate(uds) if u["Played"]), default=None)
            seen = [u.get("LastPlayedDate") for u in uds if u.get("LastPlayedDate")]
            if last is not None:      # the first unplayed episode after the furthest one played
                nxt = next((e for e, u in zip(eps[last + 1:], uds[last + 1:]) if not u["Played"]), None)
            elif any(u["PlaybackPositionTicks"] > 0 for u in uds) or wanted:  # in progress, or asked for
                nxt = next((e for e, u in zip(eps, uds) if not u["Played"]), None)
            else:
                nxt = None
            if nxt:
                found.append((max(seen) if seen else "", nxt))
        found.sort(key=lambda x: x[0], reverse=True)
        items = [e for _, e in found]
        start = int(q.get("startindex") or 0)
        return items[start:start + int(q.get("limit") or 100)], len(items)

    # ---- auth -----------------------------------------------------------------------------------

    @staticmethod
    def token_of(req):
        for h in ("X-Emby-Authorization", "Authorization"):
            v = req.header(h) or ""
            if v.lower().startswith(("mediabrowser", "emby ")):
                m = re.search(r'Token="([^"]+)"', v, re.I)
                if m:
                    return m.group(1)
        return req.header("X-Emby-Token") or req.header("X-MediaBrowser-Token") or req.q.get("api_key")

    def auth(self, req):
        t = self.token_of(req)
        if not t or t not in self.tokens:
            raise HttpError(401, "Access token is invalid or expired.")
        return self.tokens[t]["uid"], t

    def user_json(self, u):
        return {"Name": u["Name"], "ServerId": self.server["Id"], "Id": u["Id"], "HasPassword": True,
                "HasConfiguredPassword": True, "EnableAutoLogin": False,
                "Configuration": {"PlayDefaultAudioTrack": True, "SubtitleMode": "Default"},
                "Policy": {"IsAdministrator": bool(u.get("IsAdministrator")), "IsHidden": True, "IsDisabled": False,
                           "EnableMediaPlayback": True, "EnableVideoPlaybackTranscoding": True}}

    # ---- HTTP -----------------------------------------------------------------------------------

    def handle(self, req):
        with self.lock:
            return self.route(req)

    def route(self, req):
        p, m = re.sub(r"^/emby(?=/)", "", req.path, flags=re.I).rstrip("/") or "/", req.method
        if re.fullmatch(r"/system/info/public", p, re.I):
            return json_reply(200, {"ServerName": self.server["ServerName"], "Version": self.server["Version"],
                                    "Id": self.server["Id"], "LocalAddress": "http://%s" % req.header("Host", "")})
        if m == "POST" and re.fullmatch(r"/users/authenticatebyname", p, re.I):
            return self.sign_in(req)
        g = re.fullmatch(r"/items/([^/]+)/images/(\w+)(?:/(\d+))?", p, re.I)
        if g and m in ("GET", "HEAD"):
            return self.image(req, g.group(1), g.group(2))

        uid, token = self.auth(req)
        g = re.fullmatch(r"/users/([^/]+)(/.*)?", p, re.I)
        if g:
            if g.group(1).lower() != uid.lower():
                raise HttpError(403, "Access to another user's data is not allowed.")
            rest = (g.group(2) or "").lower()
            if rest == "" and m == "GET":
                return json_reply(200, self.user_json(self.users[uid]))
            if rest == "/views":
                views = [self.items[i] for i in self.order if self.items[i]["Type"] == "CollectionFolder"]
                return self.page(uid, views)
            if rest == "/items/resume":
                items, total = self.resume(uid, req.q)
                return self.page(uid, items, total)
            if rest == "/items":
                items, total = self.query(uid, req.q)
                return self.page(uid, items, total, media="mediasources" in req.q.get("fields", "").lower(), token=token)
            g2 = re.fullmatch(r"/items/([^/]+)", g.group(2) or "", re.I)
            if g2 and m == "GET":
                it = self.items.get(g2.group(1))
                if not it:
                    raise HttpError(404, "Item not found.")
                return json_reply(200, self.dto(uid, it, media=True, token=token))
        if m == "POST" and re.fullmatch(r"/sessions/logout", p, re.I):
            self.tokens.pop(token, None)
            return 204, {}, b""
        if re.fullmatch(r"/shows/nextup", p, re.I):
            items, total = self.next_up(uid, req.q)
            return self.page(uid, items, total)
        g = re.fullmatch(r"/shows/([^/]+)/(seasons|episodes)", p, re.I)
        if g:
            s = self.items.get(g.group(1))
            if not s or s["Type"] != "Series":
                raise HttpError(404, "Series not found.")
            if g.group(2).lower() == "seasons":
                items = [self.items[i] for i in self.children.get(s["Id"], [])]
            else:
                season = req.q.get("seasonid")
                items = sorted((e for e in self.episodes_of(s["Id"]) if not season or e["SeasonId"] == season),
                               key=lambda e: (e["ParentIndexNumber"], e["IndexNumber"]))
                if req.q.get("season"):
                    items = [e for e in items if str(e["ParentIndexNumber"]) == req.q["season"]]
            total = len(items)
            start = int(req.q.get("startindex") or 0)
            items = items[start:start + int(req.q["limit"])] if req.q.get("limit") else items[start:]
            return self.page(uid, items, total)
        if re.fullmatch(r"/genres", p, re.I):
            return self.genres(uid, req.q)
        if re.fullmatch(r"/items", p, re.I) and m == "GET":
            items, total = self.query(uid, req.q)
            return self.page(uid, items, total)
        g = re.fullmatch(r"/items/([^/]+)/playbackinfo", p, re.I)
        if g:
            return self.playback_info(req, uid, token, g.group(1))
        g = re.fullmatch(r"/sessions/playing(/progress|/stopped|/ping)?", p, re.I)
        if g and m == "POST":
            return self.report(uid, (g.group(1) or "/start")[1:].lower(), req.json({}) or {})
        g = re.fullmatch(r"/videos/([^/]+)/(.+)", p, re.I)
        if g and m in ("GET", "HEAD"):
            return self.video(req, g.group(1), g.group(2))
        raise HttpError(404, "No such Emby endpoint in the stand-in: %s %s" % (m, req.path))

    def sign_in(self, req):
        body = req.json({}) or {}
        name, pw = str(body.get("Username") or "").strip().lower(), body.get("Pw")
        if pw is None:
            pw = body.get("Password")
        u = next((u for u in self.users.values() if u["Name"].lower() == name), None)
        if not u or u["Password"] != pw:
            raise HttpError(401, "Invalid username or password entered.")
        auth = req.header("X-Emby-Authorization") or req.header("Authorization") or ""
        fields = dict(re.findall(r'(\w+)="([^"]*)"', auth))
        token = uuid.uuid4().hex
        self.tokens[token] = {"uid": u["Id"], "device": fields.get("Device"), "client": fields.get("Client")}
        return json_reply(200, {
            "User": self.user_json(u), "AccessToken": token, "ServerId": self.server["Id"],
            "SessionInfo": {"Id": uuid.uuid4().hex, "UserId": u["Id"], "UserName": u["Name"],
                            "Client": fields.get("Client"), "DeviceName": fields.get("Device"),
                            "DeviceId": fields.get("DeviceId"), "ApplicationVersion": fields.get("Version"),
                            "ServerId": self.server["Id"]}})

    def genres(self, uid, q):
        qq = dict(q)
        qq.setdefault("includeitemtypes", "Movie,Series")
        qq["recursive"] = "true"
        for k in ("limit", "startindex", "sortby", "sortorder", "searchterm"):
            qq.pop(k, None)
        pool, _ = self.query(uid, qq)
        counts = {}
        for it in pool:
            for gname in it.get("Genres", []):
                c = counts.setdefault(gname, {"Movie": 0, "Series": 0})
                c[it["Type"]] = c.get(it["Type"], 0) + 1
        names = sorted(counts, key=str.lower, reverse=q.get("sortorder", "").lower().startswith("desc"))
        term = (q.get("searchterm") or "").lower()
        names = [n for n in names if term in n.lower()]
        start = int(q.get("startindex") or 0)
        page = names[start:start + int(q["limit"])] if q.get("limit") else names[start:]
        return json_reply(200, {"Items": [
            {"Name": n, "Id": str(int(hashlib.md5(n.encode()).hexdigest()[:7], 16)), "Type": "Genre",
             "ServerId": self.server["Id"], "ImageTags": {}, "BackdropImageTags": [],
             "MovieCount": counts[n]["Movie"], "SeriesCount": counts[n]["Series"]} for n in page],
            "TotalRecordCount": len(names)})

    def playback_info(self, req, uid, token, item_id):
        it = self.items.get(item_id)
        if not it:
            raise HttpError(404, "Item not found.")
        ps = uuid.uuid4().hex
        if "_media" not in it:
            return json_reply(200, {"MediaSources": [], "PlaySessionId": ps, "ErrorCode": "NoCompatibleStream"})
        msid = req.q.get("mediasourceid")
        if msid and msid != self.source_id(it):
            raise HttpError(404, "Media source not found.")
        def num(k):
            v = req.q.get(k)
            return int(v) if v not in (None, "") and v.lstrip("-").isdigit() else None
        src = self.media_source(it, token, ps, num("audiostreamindex"), num("subtitlestreamindex"))
        self.sessions[ps] = {"uid": uid, "item": item_id, "ticks": num("starttimeticks") or 0}
        return json_reply(200, {"MediaSources": [src], "PlaySessionId": ps})

    def report(self, uid, kind, body):
        it = self.items.get(str(body.get("ItemId") or ""))
        if not it or kind == "ping":
            return 204, {}, b""
        ud = self._ud(uid, it["Id"])
        pos = max(0, int(body.get("PositionTicks") or 0))
        ud["LastPlayedDate"] = emby_date(now_utc())
        rt = it.get("RunTimeTicks") or 0
        if kind == "stopped" and rt and pos >= 0.9 * rt:   # watched to the end: played, position cleared
            ud.update({"Played": True, "PlayCount": ud["PlayCount"] + 1, "PlaybackPositionTicks": 0})
        else:
            ud["PlaybackPositionTicks"] = pos
            if pos > 0 and kind != "start":
                ud["Played"] = False
        return 204, {}, b""

    # ---- media ----------------------------------------------------------------------------------

    def video(self, req, item_id, rest):
        self.auth(req)
        it = self.items.get(item_id)
        if not it or "_media" not in it:
            raise HttpError(404, "Item has no media.")
        msid = self.source_id(it)
        if req.q.get("mediasourceid") and req.q["mediasourceid"] != msid:
            raise HttpError(404, "Media source not found.")
        r = rest.lower()
        keep = urlencode(req.params)
        if re.fullmatch(r"stream(\.\w+)?", r):
            return self.ranged(req, self.mp4, "video/mp4")  # the placeholder film, whatever the container
        if r == "master.m3u8":
            text = ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=48000,AVERAGE-BANDWIDTH=40000,"
                    "CODECS=\"avc1.42c01e,mp4a.40.2\",RESOLUTION=160x90\nmain.m3u8?%s\n" % keep)
            return 200, {"Content-Type": "application/vnd.apple.mpegurl"}, text.encode()
        if r == "main.m3u8":
            text = ("#EXTM3U\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:3\n"
                    "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:2.000,\nhls1/main/0.ts?%s\n#EXT-X-ENDLIST\n" % keep)
            return 200, {"Content-Type": "application/vnd.apple.mpegurl"}, text.encode()
        if r == "hls1/main/0.ts":
            return self.ranged(req, self.ts, "video/mp2t")
        g = re.fullmatch(r"([^/]+)/subtitles/(\d+)(?:/\d+)?/stream(?:\.(\w*))?", r)
        if g:
            if g.group(1) != msid:
                raise HttpError(404, "Media source not found.")
            stream = next((s for s in self.media_source(it)["MediaStreams"] if s["Index"] == int(g.group(2))), None)
            if not stream or stream["Type"] != "Subtitle":
                raise HttpError(404, "Subtitle stream not found.")
            if not stream["IsTextSubtitleStream"]:
                raise HttpError(400, "Image subtitles cannot be delivered as text.")
            fmt = {"": "srt", "subrip": "srt", "webvtt": "vtt"}.get(g.group(3) or "", g.group(3) or "srt")
            if fmt not in ("srt", "vtt", "ass", "ssa"):
                raise HttpError(400, "Unsupported subtitle format: " + fmt)
            ctype = {"srt": "application/x-subrip", "vtt": "text/vtt", "ass": "text/x-ssa", "ssa": "text/x-ssa"}[fmt]
            return 200, {"Content-Type": ctype + "; charset=utf-8"}, srt_to(fmt, self.srt).encode("utf-8")
        raise HttpError(404, "No such video resource: " + rest)

    @staticmethod
    def ranged(req, data, ctype):
        total = len(data)
        h = {"Content-Type": ctype, "Accept-Ranges": "bytes"}
        rng = req.header("Range")
        g = re.fullmatch(r"bytes=(\d*)-(\d*)", rng.strip()) if rng else None
        if not g:
            return 200, h, data
        a, b = g.group(1), g.group(2)
        if a == "":
            start, end = max(0, total - int(b or 0)), total - 1
        else:
            start, end = int(a), min(int(b), total - 1) if b else total - 1
        if start >= total or start > end:
            h["Content-Range"] = "bytes */%d" % total
            return 416, h, b""
        h["Content-Range"] = "bytes %d-%d/%d" % (start, end, total)
        return 206, h, data[start:end + 1]

    def image(self, req, item_id, kind):
        it = self.items.get(item_id)
        kind = kind.capitalize()
        if not it or kind not in IMAGES[it["Type"]]:
            raise HttpError(404, "Image not found.")
        wide = kind in ("Backdrop", "Thumb") or (kind == "Primary" and it["Type"] in ("Episode", "CollectionFolder"))
        ratio = 2.5 if kind == "Logo" else (16 / 9 if wide else 2 / 3)
        def num(*keys):
            v = next((req.q[k] for k in keys if req.q.get(k, "").isdigit()), None)
            return int(v) if v else None
        mw, mh = num("maxwidth", "width", "fillwidth"), num("maxheight", "height", "fillheight")
        if mw:
            w, h = mw, round(mw / ratio)
            if mh and h > mh:
                w, h = round(mh * ratio), mh
        elif mh:
            w, h = round(mh * ratio), mh
        else:
            w = 1280 if wide else 400
            h = round(w / ratio)
        w, h = max(8, min(w, 1920)), max(8, min(h, 1920))
        key = (item_id, kind, w, h)
        if key not in self.image_cache:
            d = hashlib.md5(item_id.encode()).digest()
            light = {"Primary": 0.72, "Backdrop": 0.42, "Thumb": 0.58, "Logo": 0.92}[kind]
            rgb = [round(255 * x) for x in colorsys.hls_to_rgb(d[0] / 255, light * 0.75, 0.55 + d[1] / 1020)]
            if len(self.image_cache) > 200:
                self.image_cache.clear()
            self.image_cache[key] = png(w, h, rgb)
        return 200, {"Content-Type": "image/png", "Cache-Control": "public, max-age=86400",
                     "ETag": '"%s"' % tag(item_id, kind)}, self.image_cache[key]
