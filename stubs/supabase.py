# Stand-in for the Supabase cloud that DNA Media TV talks to (default http://127.0.0.1:54321):
# GoTrue sign-in at /auth/v1 (password and refresh-token grants, logout, expiring opaque tokens)
# and a small PostgREST at /rest/v1: the app's tables in memory with filters, select (with the
# embedded watch_rooms(...)), order, limit, inserts, upserts, updates, deletes, server defaults,
# unique and foreign keys, check constraints and per-member row rules, the OpenAPI document,
# and the database functions (/rest/v1/rpc/...) for the request board, votes, friends,
# presence, usernames and room invites. Every call needs the publishable key in `apikey`.
# Data: stubs/data/supabase.json. State lives in memory: every start begins from the data file.
import json
import os
import re
import secrets
import threading
import uuid
from datetime import timedelta, timezone

from common import HttpError, json_reply, now_utc, parse_time

HERE = os.path.dirname(os.path.abspath(__file__))
CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
UUID_RE = re.compile(r"^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", re.I)
ONLINE_SECONDS = 120
REQUEST_STATUS = "pending|approved|processing|available|declined|cancelled"

# Columns: name:type[!][=default][{enum|values}][<max length]. "!" = not null.
TS = "created_at:timestamptz=now updated_at:timestamptz=now"
TABLES = {
    "app_settings": ("key:text! value:jsonb updated_at:timestamptz=now", [["key"]]),
    "profiles": ("id:uuid! display_name:text<80 username:text<24 show_online:boolean=true "
                 "last_seen_at:timestamptz " + TS, [["id"], ["username"]]),
    "media_requests": ("id:uuid=uuid user_id:uuid! kind:text!{movie|series} title:text!<200 year:integer "
                       "notes:text<1000 status:text=pending{%s} admin_note:text %s" % (REQUEST_STATUS, TS), [["id"]]),
    "watchlist": ("id:uuid=uuid user_id:uuid! emby_item_id:text! item_type:text title:text poster_url:text "
                  "created_at:timestamptz=now", [["id"], ["user_id", "emby_item_id"]]),
    "watch_rooms": ("id:uuid=uuid host_id:uuid! code:text!=code status:text=lobby{lobby|playing|paused|ended} "
                    "access:text{invite_only|friends|link|code|public} control_mode:text=host locked:boolean=false "
                    "emby_item_id:text item_type:text title:text poster_url:text backdrop_url:text series_id:text "
                    "season_number:integer episode_number:integer episode_id:text position_seconds:double=0 "
                    "is_playing:boolean=false state_version:bigint=0 last_sync_at:timestamptz "
                    "prep_phase:text{preparing|countdown|started} prep_generation:bigint prep_target_seconds:double "
                    "start_at_ms:bigint transition_kind:text transition_version:bigint "
                    "transition_position_seconds:double resume_at_ms:bigint expires_at:timestamptz=now+24h "
                    "ended_at:timestamptz " + TS, [["id"], ["code"]]),
    "watch_room_participants": ("room_id:uuid! user_id:uuid! is_host:boolean=false is_ready:boolean=false "
                                "muted:boolean=false joined_at:timestamptz=now last_seen_at:timestamptz=now "
                                "left_at:timestamptz load_state:text ack_state:text prep_generation:bigint "
                                "manifest_loaded:boolean=false buffered_seconds:double target_position_seconds:double "
                                "ready_at:timestamptz ack_version:bigint ack_position_seconds:double ack_at:timestamptz",
                                [["room_id", "user_id"]]),
    "watch_room_invites": ("id:uuid=uuid room_id:uuid! inviter_id:uuid! invitee_id:uuid! "
                           "status:text=pending{pending|accepted|declined|cancelled} " + TS, [["id"]]),
    "watch_room_messages": ("id:uuid=uuid room_id:uuid! user_id:uuid! body:text!<500 kind:text=chat "
                            "created_at:timestamptz=now", [["id"]]),
    # private tables: used by the functions, not served on /rest/v1
    "friend_requests": ("id:uuid=uuid requester_id:uuid! addressee_id:uuid! "
                        "status:text=pending{pending|accepted|declined|cancelled} " + TS, [["id"]]),
    "blocks": ("blocker_id:uuid! blocked_id:uuid! created_at:timestamptz=now", [["blocker_id", "blocked_id"]]),
    "media_request_votes": ("request_id:uuid! user_id:uuid! created_at:timestamptz=now", [["request_id", "user_id"]]),
}
TABLES["favorites"] = TABLES["watchlist"]
PRIVATE = {"friend_requests", "blocks", "media_request_votes"}
FKEYS = {("watch_room_participants", "room_id"): "watch_rooms", ("watch_room_invites", "room_id"): "watch_rooms",
         ("watch_room_messages", "room_id"): "watch_rooms", ("media_request_votes", "request_id"): "media_requests"}
PG_TYPES = {"uuid": ("string", "uuid"), "text": ("string", "text"), "integer": ("integer", "integer"),
            "bigint": ("integer", "bigint"), "double": ("number", "double precision"), "boolean": ("boolean", None),
            "timestamptz": ("string", "timestamp with time zone"), "jsonb": (None, "jsonb")}
# name: ([param:type, ... ("?" = has a default)], returns, summary)
FUNCTIONS = {
    "media_request_board": ([], "json", "All requests grouped by kind, title and year, with counts and the caller's part."),
    "vote_media_request": (["_request_id:uuid", "_vote:boolean"], "boolean", "Sets or clears the caller's vote on a request group."),
    "dna_friends_overview": ([], "json", "The caller's names with friends, incoming, outgoing and blocked members."),
    "dna_member_search": (["q:text", "max_results:integer?"], "json", "Members by display name or username, with the relation."),
    "dna_friend_request": (["target:uuid"], "text", "Sends a friend request (accepts theirs if pending)."),
    "dna_friend_respond": (["request_id:uuid", "accept:boolean"], "text", "Accepts or declines an incoming request."),
    "dna_friend_cancel": (["request_id:uuid"], "text", "Withdraws an outgoing request."),
    "dna_friend_remove": (["target:uuid"], "text", "Ends a friendship."),
    "dna_block": (["target:uuid"], "text", "Blocks a member, dropping any friendship or request."),
    "dna_unblock": (["target:uuid"], "text", "Lifts a block."),
    "dna_presence_set_visible": (["visible:boolean"], "void", "Shows or hides the caller's online status."),
    "dna_presence_ping": ([], "void", "Marks the caller as seen now."),
    "dna_set_username": (["new_username:text"], "text", "Sets the caller's unique username."),
    "dna_invite_friend_to_room": (["room:uuid", "friend:uuid"], "text", "Invites a friend to the caller's watch room."),
}


def pg_error(status, code, message, details=None, hint=None):
    return HttpError(status, {"code": code, "message": message, "details": details, "hint": hint})


def iso(dt):
    return dt.astimezone(timezone.utc).isoformat(timespec="microseconds")


def norm_title(t):
    return re.sub(r"[^a-z0-9]+", " ", (t or "").lower()).strip()


class Col:
    def __init__(self, spec):
        m = re.fullmatch(r"(\w+):(\w+)(!)?(?:=([^{<\s!]+))?(!)?(?:\{([^}]*)\})?(?:<(\d+))?", spec)
        self.name, self.type = m.group(1), m.group(2)
        self.notnull = bool(m.group(3) or m.group(5))
        self.default, self.maxlen = m.group(4), int(m.group(7)) if m.group(7) else None
        self.enum = m.group(6).split("|") if m.group(6) else None

    def coerce(self, v):
        if v is None:
            return None
        t = self.type
        try:
            if t == "uuid":
                if not UUID_RE.match(str(v)):
                    raise ValueError
                return str(v).lower()
            if t in ("integer", "bigint"):
                if isinstance(v, bool) or (isinstance(v, float) and not v.is_integer()):
                    raise ValueError
                return int(v)
            if t == "double":
                if isinstance(v, bool):
                    raise ValueError
                return float(v)
            if t == "boolean":
                s = str(v).lower()
                if s in ("true", "t", "1", "yes", "on"):
                    return True
                if s in ("false", "f", "0", "no", "off"):
                    return False
                raise ValueError
            if t == "timestamptz":
                return iso(parse_time(v))
            if t == "text":
                if isinstance(v, (dict, list)):
                    raise ValueError
                return ("true" if v else "false") if isinstance(v, bool) else str(v)
            return v  # jsonb
        except (ValueError, TypeError, KeyError):
            label = {"double": "double precision", "timestamptz": "timestamp with time zone"}.get(t, t)
            raise pg_error(400, "22P02", 'invalid input syntax for type %s: "%s"' % (label, v))


class Table:
    def __init__(self, name, spec, uniques):
        self.name, self.uniques, self.rows = name, uniques, []
        self.cols = {c.name: c for c in (Col(s) for s in spec.split())}


class Supabase:
    def __init__(self, key="dna-local-publishable-key", token_ttl=3600, data_path=None):
        self.key, self.ttl = key, int(token_ttl)
        self.lock = threading.RLock()
        self.tables = {n: Table(n, *TABLES[n]) for n in TABLES}
        with open(data_path or os.path.join(HERE, "data", "supabase.json"), encoding="utf-8") as f:
            data = json.load(f)
        self.users = {u["id"]: u for u in data["users"]}
        self.access, self.refresh = {}, {}  # token -> {"uid", "sid", "exp"} / {"uid", "sid", "used"}
        for name, rows in data["tables"].items():
            for r in rows:
                self.tables[name].rows.append(self.new_row(self.tables[name], r))

    # ---- rows -----------------------------------------------------------------------------------

    def default(self, t, c):
        d = c.default
        if d is None:
            return None
        if d == "uuid":
            return str(uuid.uuid4())
        if d.startswith("now"):
            return iso(parse_time(d))
        if d == "code":
            taken = {r["code"] for r in t.rows}
            while True:
                code = "".join(secrets.choice(CODE_ALPHABET) for _ in range(6))
                if code not in taken:
                    return code
        if d in ("true", "false"):
            return d == "true"
        return c.coerce(d) if c.type != "text" else d

    def values(self, t, body):
        if not isinstance(body, dict):
            raise pg_error(400, "PGRST102", "Empty or invalid json")
        for k in body:
            if k not in t.cols:
                raise pg_error(400, "PGRST204", "Could not find the '%s' column of '%s' in the schema cache" % (k, t.name))
        return {k: t.cols[k].coerce(v) for k, v in body.items()}

    def new_row(self, t, body):
        vals = self.values(t, body)
        row = {}
        for name, c in t.cols.items():
            row[name] = vals[name] if name in vals else self.default(t, c)
        return row

    def check(self, t, row, old=None):
        """Not-null, check, foreign and unique constraints of a row about to be stored."""
        for c in t.cols.values():
            v = row[c.name]
            if v is None:
                if c.notnull:
                    raise pg_error(400, "23502", 'null value in column "%s" of relation "%s" violates not-null constraint'
                                   % (c.name, t.name))
                continue
            if (c.enum and v not in c.enum) or (c.maxlen and len(v) > c.maxlen):
                raise pg_error(400, "23514", 'new row for relation "%s" violates check constraint "%s_%s_check"'
                               % (t.name, t.name, c.name), "Failing column: %s = %s" % (c.name, json.dumps(v)[:40]))
            ref = FKEYS.get((t.name, c.name))
            if ref and not any(r["id"] == v for r in self.tables[ref].rows):
                raise pg_error(409, "23503", 'insert or update on table "%s" violates foreign key constraint "%s_%s_fkey"'
                               % (t.name, t.name, c.name), 'Key (%s)=(%s) is not present in table "%s".' % (c.name, v, ref))
        for key in t.uniques:
            vals = [row[k] for k in key]
            if None in vals:
                continue
            for r in t.rows:
                if r is not old and r is not row and [r[k] for k in key] == vals:
                    raise pg_error(409, "23505", 'duplicate key value violates unique constraint "%s_%s_key"'
                                   % (t.name, "_".join(key)),
                                   "Key (%s)=(%s) already exists." % (", ".join(key), ", ".join(map(str, vals))))

    # ---- who may see and change what (row-level security in spirit) --------------------------

    def in_room(self, room_id, me):
        room = next((r for r in self.tables["watch_rooms"].rows if r["id"] == room_id), None)
        return bool(room) and (room["host_id"] == me or any(
            p["room_id"] == room_id and p["user_id"] == me for p in self.tables["watch_room_participants"].rows))

    def visible(self, t, row, me):
        n = t.name
        if n in ("app_settings", "profiles", "watch_rooms"):
            return True
        if n in ("media_requests", "watchlist", "favorites"):
            return row["user_id"] == me
        if n == "watch_room_participants":
            return row["user_id"] == me or self.in_room(row["room_id"], me)
        if n == "watch_room_invites":
            return me in (row["inviter_id"], row["invitee_id"])
        if n == "watch_room_messages":
            return self.in_room(row["room_id"], me)
        return False

    def writable(self, t, row, me, insert=False):
        n = t.name
        if n == "profiles":
            return row["id"] == me
        if n in ("media_requests", "watchlist", "favorites"):
            return row["user_id"] == me
        if n == "watch_rooms":
            return row["host_id"] == me or (not insert and self.in_room(row["id"], me))
        if n == "watch_room_participants":
            room = next((r for r in self.tables["watch_rooms"].rows if r["id"] == row["room_id"]), None)
            return row["user_id"] == me or (room is not None and room["host_id"] == me)
        if n == "watch_room_invites":
            return row["inviter_id"] == me and self.in_room(row["room_id"], me) if insert else \
                me in (row["inviter_id"], row["invitee_id"])
        if n == "watch_room_messages":
            return row["user_id"] == me and self.in_room(row["room_id"], me)
        return False  # app_settings and the private tables are read-only through the API

    # ---- query language -------------------------------------------------------------------------

    def col(self, t, name):
        if name not in t.cols:
            raise pg_error(400, "42703", "column %s.%s does not exist" % (t.name, name))
        return t.cols[name]

    def condition(self, t, name, expr):
        c = self.col(t, name)
        neg = expr.startswith("not.")
        if neg:
            expr = expr[4:]
        op, _, raw = expr.partition(".")
        if op == "in":
            if not (raw.startswith("(") and raw.endswith(")")):
                raise pg_error(400, "PGRST100", '"failed to parse filter (in.%s)"' % raw)
            want = [c.coerce(x.strip().strip('"')) for x in raw[1:-1].split(",") if x.strip()]
            test = lambda v: v in want
        elif op == "is":
            if raw not in ("null", "true", "false", "unknown"):
                raise pg_error(400, "PGRST100", '"failed to parse filter (is.%s)"' % raw)
            want = {"null": None, "unknown": None, "true": True, "false": False}[raw]
            return lambda r: (r[name] is want) != neg
        elif op in ("eq", "neq", "gt", "gte", "lt", "lte"):
            want = c.coerce(raw)
            test = {"eq": lambda v: v == want, "neq": lambda v: v != want, "gt": lambda v: v > want,
                    "gte": lambda v: v >= want, "lt": lambda v: v < want, "lte": lambda v: v <= want}[op]
        else:
            raise pg_error(400, "PGRST100", '"failed to parse filter (%s)"' % expr)
        # SQL: a comparison with NULL is unknown, and so is its negation
        return lambda r: r[name] is not None and test(r[name]) != neg

    def filters(self, t, req):
        conds = [self.condition(t, k, v) for k, v in req.params
                 if k not in ("select", "order", "limit", "offset", "on_conflict", "columns", "apikey")]
        return lambda r: all(f(r) for f in conds)

    def order(self, t, rows, spec):
        for part in reversed([p for p in (spec or "").split(",") if p]):
            bits = part.split(".")
            name = bits[0]
            self.col(t, name)
            desc = "desc" in bits[1:]
            nulls_first = "nullsfirst" in bits[1:] or (desc and "nullslast" not in bits[1:])
            nulls = [r for r in rows if r[name] is None]
            rest = sorted((r for r in rows if r[name] is not None), key=lambda r: r[name], reverse=desc)
            rows = nulls + rest if nulls_first else rest + nulls
        return rows

    @staticmethod
    def parse_select(text):
        parts, depth, buf = [], 0, ""
        for ch in (text or "*").replace(" ", "").replace("\n", ""):
            if ch == "," and depth == 0:
                parts.append(buf)
                buf = ""
                continue
            depth += (ch == "(") - (ch == ")")
            buf += ch
        parts.append(buf)
        out = []
        for p in filter(None, parts):
            m = re.fullmatch(r"(?:(\w+):)?(\w+)(?:!(\w+))?\((.*)\)", p)
            if m:
                out.append(("embed", m.group(1) or m.group(2), m.group(2), m.group(4), m.group(3) == "inner"))
            elif p == "*":
                out.append(("*",))
            else:
                m = re.fullmatch(r"(?:(\w+):)?(\w+)(?:::\w+)?", p)
                if not m:
                    raise pg_error(400, "PGRST100", '"failed to parse select parameter (%s)"' % p)
                out.append(("col", m.group(1) or m.group(2), m.group(2)))
        return out

    def project(self, t, row, sel, me):
        out = {}
        for s in sel:
            if s[0] == "*":
                out.update(row)
            elif s[0] == "col":
                self.col(t, s[2])
                out[s[1]] = row[s[2]]
            else:
                out[s[1]] = self.embed(t, row, s[2], self.parse_select(s[3]), me)
                if s[4] and out[s[1]] in (None, []):
                    return None
        return out

    def embed(self, t, row, target, sel, me):
        other = self.tables.get(target)
        if other and target not in PRIVATE:
            for (src, c), ref in FKEYS.items():
                if src == t.name and ref == target:   # many-to-one: an object
                    hit = next((r for r in other.rows if r["id"] == row[c] and self.visible(other, r, me)), None)
                    return self.project(other, hit, sel, me) if hit else None
                if src == target and ref == t.name:   # one-to-many: a list
                    found = [self.project(other, r, sel, me) for r in other.rows
                             if r[c] == row["id"] and self.visible(other, r, me)]
                    return [x for x in found if x is not None]
        raise pg_error(400, "PGRST200", "Could not find a relationship between '%s' and '%s' in the schema cache"
                       % (t.name, target))

    # ---- HTTP -----------------------------------------------------------------------------------

    def handle(self, req):
        p = req.path
        if not (p.startswith("/auth/v1/") or p.startswith("/rest/v1")):
            raise HttpError(404, {"message": "no Route matched with those values"})
        key = req.header("apikey") or req.q.get("apikey")
        if not key:
            raise HttpError(401, {"message": "No API key found in request",
                                  "hint": "No `apikey` request header or url param was found."})
        if key != self.key:
            raise HttpError(401, {"message": "Invalid API key", "hint": "Double check your Supabase `anon` or `service_role` API key."})
        with self.lock:
            if p.startswith("/auth/v1/"):
                return self.gotrue(req, p[len("/auth/v1/"):].strip("/"))
            sub = p[len("/rest/v1"):].strip("/")
            if sub == "" and req.method in ("GET", "HEAD"):
                return json_reply(200, self.openapi(req), {"Content-Type": "application/openapi+json; charset=utf-8"})
            me = self.member(req)
            if sub.startswith("rpc/"):
                return self.rpc(req, me, sub[4:])
            t = self.tables.get(sub)
            if not t or sub in PRIVATE:
                raise pg_error(404, "PGRST205", "Could not find the table 'public.%s' in the schema cache" % sub)
            if req.method in ("GET", "HEAD"):
                return self.select(req, t, me)
            backup = {n: [dict(r) for r in x.rows] for n, x in self.tables.items()}
            try:  # one request = one transaction
                if req.method == "POST":
                    return self.insert(req, t, me)
                if req.method == "PATCH":
                    return self.update(req, t, me)
                if req.method == "DELETE":
                    return self.delete(req, t, me)
            except HttpError:
                for n, rows in backup.items():
                    self.tables[n].rows = rows
                raise
            raise pg_error(405, "PGRST117", "Unsupported HTTP method: " + req.method)

    def prefer(self, req):
        vals = []
        for v in req.headers.get_all("Prefer") or []:
            vals += [x.strip() for x in v.split(",")]
        return vals

    def reply_rows(self, req, t, rows, me, status):
        if "return=representation" not in self.prefer(req):
            return status if status != 200 else 204, {}, b""
        sel = self.parse_select(req.q.get("select"))
        out = [x for x in (self.project(t, r, sel, me) for r in rows) if x is not None]
        return json_reply(status, out)

    def select(self, req, t, me):
        keep = self.filters(t, req)
        rows = [r for r in t.rows if self.visible(t, r, me) and keep(r)]
        rows = self.order(t, rows, req.q.get("order"))
        sel = self.parse_select(req.q.get("select"))
        rows = [x for x in (self.project(t, r, sel, me) for r in rows) if x is not None]
        try:
            start = int(req.q.get("offset") or 0)
            rows = rows[start:start + int(req.q["limit"])] if req.q.get("limit") else rows[start:]
        except ValueError:
            raise pg_error(400, "PGRST100", '"failed to parse limit or offset"')
        return json_reply(200, rows)

    def touch(self, t, row):
        if "updated_at" in t.cols:
            row["updated_at"] = iso(now_utc())

    def insert(self, req, t, me):
        body = req.json()
        items = body if isinstance(body, list) else [body]
        prefer = self.prefer(req)
        merge, ignore = "resolution=merge-duplicates" in prefer, "resolution=ignore-duplicates" in prefer
        key = [k for k in (req.q.get("on_conflict") or "").split(",") if k] or t.uniques[0]
        if (merge or ignore) and set(key) not in [set(u) for u in t.uniques]:
            raise pg_error(400, "42P10", "there is no unique or exclusion constraint matching the ON CONFLICT specification")
        out = []
        for item in items:
            vals = self.values(t, item)
            old = None
            if (merge or ignore) and all(vals.get(k) is not None for k in key):
                old = next((r for r in t.rows if all(r[k] == vals[k] for k in key)), None)
            if old is not None:
                if ignore:
                    continue
                if not (self.visible(t, old, me) and self.writable(t, old, me)):
                    raise pg_error(403, "42501", 'new row violates row-level security policy (USING expression) for table "%s"' % t.name)
                new = dict(old)
                new.update(vals)
                self.touch(t, new)
                self.check(t, new, old)
                if not self.writable(t, new, me):
                    raise pg_error(403, "42501", 'new row violates row-level security policy for table "%s"' % t.name)
                old.update(new)
                out.append(old)
            else:
                row = self.new_row(t, item)
                if not self.writable(t, row, me, insert=True):
                    raise pg_error(403, "42501", 'new row violates row-level security policy for table "%s"' % t.name)
                self.check(t, row)
                t.rows.append(row)
                out.append(row)
        return self.reply_rows(req, t, out, me, 201)

    def update(self, req, t, me):
        vals = self.values(t, req.json())
        keep = self.filters(t, req)
        hits = [r for r in t.rows if keep(r) and self.visible(t, r, me) and self.writable(t, r, me)]
        for r in hits:
            new = dict(r)
            new.update(vals)
            self.touch(t, new)
            self.check(t, new, r)
            if not self.writable(t, new, me):
                raise pg_error(403, "42501", 'new row violates row-level security policy for table "%s"' % t.name)
            r.update(new)
        return self.reply_rows(req, t, hits, me, 200)

    def delete(self, req, t, me):
        keep = self.filters(t, req)
        hits = [r for r in t.rows if keep(r) and self.visible(t, r, me) and self.writable(t, r, me)]
        self.remove(t, hits)
        return self.reply_rows(req, t, hits, me, 200)

    def remove(self, t, rows):
        ids = {id(r) for r in rows}
        t.rows = [r for r in t.rows if id(r) not in ids]
        for (src, c), ref in FKEYS.items():  # ON DELETE CASCADE
            if ref == t.name:
                gone = {r["id"] for r in rows}
                self.remove(self.tables[src], [r for r in self.tables[src].rows if r[c] in gone])

    # ---- GoTrue ---------------------------------------------------------------------------------

    def user_json(self, u):
        return {"id": u["id"], "aud": "authenticated", "role": "authenticated", "email": u["email"],
                "email_confirmed_at": u.get("created_at"), "created_at": u.get("created_at"),
                "app_metadata": {"provider": "email", "providers": ["email"]}, "user_metadata": {}}

    def issue(self, uid, sid=None):
        sid = sid or str(uuid.uuid4())
        at, rt = secrets.token_urlsafe(32), secrets.token_urlsafe(16)
        exp = now_utc() + timedelta(seconds=self.ttl)
        self.access[at] = {"uid": uid, "sid": sid, "exp": exp}
        self.refresh[rt] = {"uid": uid, "sid": sid, "used": False}
        return json_reply(200, {"access_token": at, "token_type": "bearer", "expires_in": self.ttl,
                                "expires_at": int(exp.timestamp()), "refresh_token": rt,
                                "user": self.user_json(self.users[uid])})

    def gotrue(self, req, sub):
        grant_error = lambda d: HttpError(400, {"error": "invalid_grant", "error_description": d})
        if sub == "token" and req.method == "POST":
            body = req.json({}) or {}
            grant = req.q.get("grant_type")
            if grant == "password":
                email, pw = str(body.get("email") or "").strip().lower(), body.get("password")
                if not email or pw is None:
                    raise HttpError(400, {"error": "invalid_request", "error_description": "Missing email or password"})
                u = next((u for u in self.users.values() if u["email"].lower() == email), None)
                if not u or u["password"] != pw:
                    raise grant_error("Invalid login credentials")
                return self.issue(u["id"])
            if grant == "refresh_token":
                entry = self.refresh.get(str(body.get("refresh_token") or ""))
                if not entry:
                    raise grant_error("Invalid Refresh Token: Refresh Token Not Found")
                if entry["used"]:
                    raise grant_error("Invalid Refresh Token: Already Used")
                entry["used"] = True
                return self.issue(entry["uid"], entry["sid"])
            raise HttpError(400, {"error": "unsupported_grant_type",
                                  "error_description": "grant_type must be password or refresh_token"})
        if sub == "logout" and req.method == "POST":
            me = self.member(req, gotrue=True)
            sid = self.access[self.bearer(req)]["sid"]
            for store in (self.access, self.refresh):
                for tok in [k for k, v in store.items() if v["sid"] == sid]:
                    del store[tok]
            return 204, {}, b""
        raise HttpError(404, {"code": 404, "error_code": "not_found", "msg": "Not found: /auth/v1/" + sub})

    @staticmethod
    def bearer(req):
        h = req.header("Authorization") or ""
        return h[7:].strip() if h.lower().startswith("bearer ") else None

    def member(self, req, gotrue=False):
        tok = self.bearer(req)
        entry = self.access.get(tok) if tok else None
        if not entry:
            msg = "This endpoint requires a Bearer token" if not tok or tok == self.key else "invalid JWT: unable to parse or verify signature"
            raise HttpError(401, {"code": 401, "msg": msg} if gotrue else
                            {"code": "PGRST301", "message": msg, "details": None,
                             "hint": "Sign in at /auth/v1/token and send Authorization: Bearer <access_token>."})
        if entry["exp"] <= now_utc():
            raise HttpError(401, {"code": 401, "msg": "JWT expired"} if gotrue else
                            {"code": "PGRST303", "message": "JWT expired", "details": None, "hint": None})
        return entry["uid"]

    # ---- OpenAPI --------------------------------------------------------------------------------

    def openapi(self, req):
        defs, paths = {}, {"/": {"get": {"summary": "OpenAPI description (this document)", "tags": ["Introspection"]}}}
        for name, t in self.tables.items():
            if name in PRIVATE:
                continue
            props = {}
            for c in t.cols.values():
                kind, fmt = PG_TYPES[c.type]
                p = {k: v for k, v in (("type", kind), ("format", fmt)) if v}
                notes = []
                if [c.name] == t.uniques[0] or c.name in t.uniques[0]:
                    notes.append("Note:\nThis is a Primary Key.<pk/>")
                if (name, c.name) in FKEYS:
                    ref = FKEYS[(name, c.name)]
                    notes.append("Note:\nThis is a Foreign Key to `%s.id`.<fk table='%s' column='id'/>" % (ref, ref))
                if notes:
                    p["description"] = "\n".join(notes)
                if c.enum:
                    p["enum"] = c.enum
                if c.maxlen:
                    p["maxLength"] = c.maxlen
                if c.default:
                    p["default"] = {"uuid": "gen_random_uuid()", "code": "dna_room_code()"}.get(
                        c.default, "now()" if c.default.startswith("now") else c.default)
                props[c.name] = p
            defs[name] = {"type": "object", "properties": props,
                          "required": [c.name for c in t.cols.values() if c.notnull and not c.default]}
            paths["/" + name] = {m: {"tags": [name]} for m in ("get", "post", "patch", "delete")}
        for fn, (params, returns, summary) in FUNCTIONS.items():
            props = {}
            for prm in params:
                n, typ = prm.rstrip("?").split(":")
                kind, fmt = PG_TYPES[typ]
                props[n] = {k: v for k, v in (("type", kind), ("format", fmt)) if v}
            paths["/rpc/" + fn] = {"post": {"summary": summary, "tags": ["(rpc) " + fn], "produces": ["application/json"],
                                            "parameters": [{"in": "body", "name": "args", "required": True, "schema": {
                                                "type": "object", "properties": props,
                                                "required": [x.split(":")[0] for x in params if not x.endswith("?")]}}],
                                            "responses": {"200": {"description": "returns " + returns}}}}
        return {"swagger": "2.0", "info": {"title": "DNA Media cloud stand-in (PostgREST)", "version": "12.2.0"},
                "host": req.header("Host", ""), "basePath": "/rest/v1/", "schemes": ["http"],
                "consumes": ["application/json"], "produces": ["application/json"], "paths": paths, "definitions": defs}

    # ---- database functions ---------------------------------------------------------------------

    def rpc(self, req, me, name):
        if req.method != "POST":
            raise pg_error(405, "PGRST101", "Only POST calls the functions of this stand-in.")
        args = req.json({}) or {}
        if not isinstance(args, dict):
            raise pg_error(400, "PGRST102", "Empty or invalid json")
        spec = FUNCTIONS.get(name)
        names = [p.rstrip("?").split(":")[0] for p in spec[0]] if spec else []
        needed = [p.split(":")[0] for p in spec[0] if not p.endswith("?")] if spec else []
        if not spec or set(args) - set(names) or set(needed) - set(args):
            raise pg_error(404, "PGRST202", "Could not find the function public.%s(%s) in the schema cache"
                           % (name, ", ".join(sorted(args))),
                           "Searched for the function public.%s with parameters %s or with a single unnamed json/jsonb "
                           "parameter, but no matches were found in the schema cache." % (name, ", ".join(sorted(args))),
                           "Perhaps you meant to call the function public.%s(%s)" % (name, ", ".join(names)) if spec else None)
        typed = {}
        for p in spec[0]:
            n, typ = p.rstrip("?").split(":")
            if n in args:
                typed[n] = Col("%s:%s" % (n, typ)).coerce(args[n])
        backup = {n: [dict(r) for r in x.rows] for n, x in self.tables.items()}
        try:
            result = getattr(self, "fn_" + name)(me, **typed)
        except HttpError:
            for n, rows in backup.items():
                self.tables[n].rows = rows
            raise
        if spec[1] == "void":
            return 204, {}, b""
        return json_reply(200, result)

    def fail(self, code, detail=None):
        return pg_error(400, "P0001", code, detail)

    def rows(self, name):
        return self.tables[name].rows

    def insert_row(self, name, values):
        t = self.tables[name]
        row = self.new_row(t, values)
        self.check(t, row)
        t.rows.append(row)
        return row

    def profile(self, uid):
        p = next((p for p in self.rows("profiles") if p["id"] == uid), None)
        if p is None and uid in self.users:
            p = self.insert_row("profiles", {"id": uid, "display_name": self.users[uid]["email"].split("@")[0]})
        return p

    def blocked(self, a, b):
        return any(x["blocker_id"] == a and x["blocked_id"] == b for x in self.rows("blocks"))

    def between(self, a, b, *statuses):
        return [r for r in self.rows("friend_requests") if {r["requester_id"], r["addressee_id"]} == {a, b}
                and r["status"] in statuses]

    def relation(self, me, other):
        if self.blocked(me, other):
            return "blocked", None
        for r in self.between(me, other, "accepted", "pending"):
            if r["status"] == "accepted":
                return "friends", r["id"]
            return ("outgoing" if r["requester_id"] == me else "incoming"), r["id"]
        return "none", None

    def member_json(self, uid, relation, request_id):
        p = self.profile(uid) or {}
        out = {"user_id": uid, "display_name": p.get("display_name"), "username": p.get("username"),
               "relation": relation, "request_id": request_id, "presence": None, "last_seen_at": None}
        if relation == "friends":  # only friends see presence, and only when it is shown
            if not p.get("show_online", True):
                out["presence"] = "hidden"
            else:
                seen = p.get("last_seen_at")
                recent = seen and (now_utc() - parse_time(seen)).total_seconds() <= ONLINE_SECONDS
                out["presence"], out["last_seen_at"] = ("online" if recent else "offline"), seen
        return out

    def target(self, me, target):
        if target not in self.users:
            raise self.fail("user_not_found", "No member has the id %s." % target)
        if target == me:
            raise self.fail("not_yourself", "That is your own account.")
        return target

    def fn_dna_friends_overview(self, me):
        p = self.profile(me)
        lists = {"friends": [], "incoming": [], "outgoing": [], "blocked": []}
        for uid in self.users:
            if uid != me:
                rel, rid = self.relation(me, uid)
                if rel in lists:
                    lists[rel].append(self.member_json(uid, rel, rid))
        for v in lists.values():
            v.sort(key=lambda m: (m["display_name"] or m["username"] or "").lower())
        return dict(me={"user_id": me, "username": p["username"], "display_name": p["display_name"],
                        "show_online": p["show_online"]}, **lists)

    def fn_dna_member_search(self, me, q, max_results=25):
        q = q.strip().lstrip("@").lower()
        if not q:
            return []
        found = []
        for p in self.rows("profiles"):
            if p["id"] == me or self.blocked(p["id"], me):
                continue
            if q in (p["display_name"] or "").lower() or q in (p["username"] or ""):
                found.append(self.member_json(p["id"], *self.relation(me, p["id"])))
        found.sort(key=lambda m: (m["username"] != q, (m["display_name"] or "").lower()))
        return found[:max(1, min(max_results or 25, 50))]

    def fn_dna_friend_request(self, me, target):
        self.target(me, target)
        if self.blocked(me, target):
            raise self.fail("blocked", "Unblock this member first.")
        if self.blocked(target, me):
            raise self.fail("not_allowed", "This member cannot receive your requests.")
        rel, rid = self.relation(me, target)
        if rel == "friends":
            return "already_friends"
        if rel == "outgoing":
            return "already_requested"
        if rel == "incoming":
            return self.fn_dna_friend_respond(me, rid, True)
        self.insert_row("friend_requests", {"requester_id": me, "addressee_id": target})
        return "requested"

    def fn_dna_friend_respond(self, me, request_id, accept):
        r = next((r for r in self.rows("friend_requests") if r["id"] == request_id and r["addressee_id"] == me
                  and r["status"] == "pending"), None)
        if not r:
            raise self.fail("request_not_found", "No pending request %s addressed to you." % request_id)
        r["status"] = "accepted" if accept else "declined"
        self.touch(self.tables["friend_requests"], r)
        return r["status"]

    def fn_dna_friend_cancel(self, me, request_id):
        r = next((r for r in self.rows("friend_requests") if r["id"] == request_id and r["requester_id"] == me
                  and r["status"] == "pending"), None)
        if not r:
            raise self.fail("request_not_found", "No pending request %s sent by you." % request_id)
        r["status"] = "cancelled"
        self.touch(self.tables["friend_requests"], r)
        return "cancelled"

    def fn_dna_friend_remove(self, me, target):
        self.target(me, target)
        gone = self.between(me, target, "accepted")
        self.remove(self.tables["friend_requests"], gone)
        return "removed" if gone else "not_friends"

    def fn_dna_block(self, me, target):
        self.target(me, target)
        self.remove(self.tables["friend_requests"], self.between(me, target, "accepted", "pending"))
        if not self.blocked(me, target):
            self.insert_row("blocks", {"blocker_id": me, "blocked_id": target})
        return "blocked"

    def fn_dna_unblock(self, me, target):
        self.target(me, target)
        hits = [b for b in self.rows("blocks") if b["blocker_id"] == me and b["blocked_id"] == target]
        self.remove(self.tables["blocks"], hits)
        return "unblocked" if hits else "not_blocked"

    def fn_dna_presence_set_visible(self, me, visible):
        p = self.profile(me)
        p["show_online"] = visible
        self.touch(self.tables["profiles"], p)

    def fn_dna_presence_ping(self, me):
        p = self.profile(me)
        p["last_seen_at"] = iso(now_utc())

    def fn_dna_set_username(self, me, new_username):
        name = new_username.strip().lstrip("@").lower()
        if not re.fullmatch(r"[a-z0-9._]{3,24}", name):
            raise self.fail("invalid_username", "Use 3 to 24 letters, digits, dots or underscores.")
        if any(p["username"] == name and p["id"] != me for p in self.rows("profiles")):
            raise self.fail("username_taken", "Another member already has @%s." % name)
        p = self.profile(me)
        p["username"] = name
        self.touch(self.tables["profiles"], p)
        return name

    def fn_dna_invite_friend_to_room(self, me, room, friend):
        r = next((r for r in self.rows("watch_rooms") if r["id"] == room), None)
        if not r:
            raise self.fail("room_not_found")
        if r["status"] == "ended":
            raise self.fail("room_ended", "This room has ended.")
        if not self.in_room(room, me):
            raise self.fail("not_in_room", "Join the room before inviting anyone.")
        self.target(me, friend)
        if self.relation(me, friend)[0] != "friends":
            raise self.fail("not_friends", "Only friends can be invited.")
        if any(p["room_id"] == room and p["user_id"] == friend and p["left_at"] is None
               for p in self.rows("watch_room_participants")):
            return "already_in_room"
        if any(i["room_id"] == room and i["invitee_id"] == friend and i["status"] == "pending"
               for i in self.rows("watch_room_invites")):
            return "already_invited"
        self.insert_row("watch_room_invites", {"room_id": room, "inviter_id": me, "invitee_id": friend})
        return "invited"

    def groups(self):
        out = {}
        for r in sorted(self.rows("media_requests"), key=lambda r: r["created_at"]):
            if r["status"] != "cancelled":
                key = "%s:%s:%s" % (r["kind"], norm_title(r["title"]), r["year"] or "")
                out.setdefault(key, []).append(r)
        return out

    def fn_media_request_board(self, me):
        rank = ["declined", "pending", "approved", "processing", "available"]
        board = []
        for key, reqs in self.groups().items():
            ids = {r["id"] for r in reqs}
            voters = {v["user_id"] for v in self.rows("media_request_votes") if v["request_id"] in ids}
            first = reqs[0]
            board.append({"group_key": key, "request_id": first["id"], "title": first["title"], "kind": first["kind"],
                          "year": first["year"], "status": max((r["status"] for r in reqs), key=rank.index),
                          "requesters": len({r["user_id"] for r in reqs}), "supporters": len(voters),
                          "mine": any(r["user_id"] == me for r in reqs), "voted": me in voters,
                          "created_at": first["created_at"]})
        board.sort(key=lambda b: b["created_at"], reverse=True)
        board.sort(key=lambda b: b["requesters"] + b["supporters"], reverse=True)
        return board

    def fn_vote_media_request(self, me, _request_id, _vote):
        group = next((reqs for reqs in self.groups().values() if any(r["id"] == _request_id for r in reqs)), None)
        if group is None:
            raise self.fail("request_not_found", "No open request has the id %s." % _request_id)
        ids = {r["id"] for r in group}
        mine = [v for v in self.rows("media_request_votes") if v["user_id"] == me and v["request_id"] in ids]
        if _vote and not mine:
            self.insert_row("media_request_votes", {"request_id": _request_id, "user_id": me})
        elif not _vote:
            self.remove(self.tables["media_request_votes"], mine)
        return bool(_vote)
