# Shared plumbing for the DNA Media TV stand-in servers (emby.py, supabase.py, catalogues.py):
# a small HTTP handler that turns each request into a Request, hands it to the stand-in's
# handle() and writes the (status, headers, body) it answers. Python 3 standard library only.
import json
import sys
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit


class HttpError(Exception):
    """An error answer: status plus a JSON body (or raw bytes)."""

    def __init__(self, status, body, headers=None):
        super().__init__(status)
        self.status, self.body, self.headers = status, body, headers or {}


class Request:
    def __init__(self, method, target, headers, body):
        parts = urlsplit(target)
        self.method, self.path, self.headers, self.body = method, parts.path, headers, body
        self.params = parse_qsl(parts.query, keep_blank_values=True)  # ordered (key, value) pairs
        self.query_string = parts.query
        # Case-insensitive lookup of the first value (Emby's query names ignore case).
        self.q = {}
        for k, v in self.params:
            self.q.setdefault(k.lower(), v)

    def header(self, name, default=None):
        return self.headers.get(name, default)

    def json(self, default=None):
        if not self.body or not self.body.strip():
            return default
        try:
            return json.loads(self.body.decode("utf-8"))
        except (ValueError, UnicodeDecodeError):
            raise HttpError(400, {"message": "The request body is not valid JSON."})


def json_reply(status, obj, headers=None):
    h = {"Content-Type": "application/json; charset=utf-8"}
    h.update(headers or {})
    return status, h, json.dumps(obj, ensure_ascii=False).encode("utf-8")


def now_utc():
    return datetime.now(timezone.utc)


def parse_time(text):
    """ISO 8601 (a missing zone means UTC) or 'now', 'now-2h', 'now+30m', 'now-3d', 'now-45s'."""
    t = str(text).strip()
    if t.startswith("now"):
        rest, delta = t[3:], timedelta()
        if rest:
            units = {"s": "seconds", "m": "minutes", "h": "hours", "d": "days"}
            delta = timedelta(**{units[rest[-1]]: float(rest[1:-1])})
            if rest[0] == "-":
                delta = -delta
        return now_utc() + delta
    d = datetime.fromisoformat(t.replace("Z", "+00:00").replace(" ", "T", 1))
    return d if d.tzinfo else d.replace(tzinfo=timezone.utc)


def make_server(host, port, app, label, quiet=False):
    """A ThreadingHTTPServer whose requests go to app.handle(Request) -> (status, headers, body)."""

    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"
        server_version = label

        def _run(self):
            n = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(n) if n else b""
            req = Request(self.command, self.path, self.headers, body)
            try:
                status, headers, data = app.handle(req)
            except HttpError as e:
                if isinstance(e.body, (bytes, str)):
                    b = e.body.encode() if isinstance(e.body, str) else e.body
                    status, headers, data = e.status, {"Content-Type": "text/plain; charset=utf-8"}, b
                else:
                    status, headers, data = json_reply(e.status, e.body)
                headers.update(e.headers)
            except Exception as e:  # a fault of the stand-in itself
                import traceback
                traceback.print_exc()
                status, headers, data = json_reply(500, {"message": "stand-in error: %s" % e})
            self.send_response(status)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            if self.command != "HEAD" and status not in (204, 304):
                self.wfile.write(data)

        do_GET = do_POST = do_PATCH = do_PUT = do_DELETE = do_HEAD = do_OPTIONS = _run

        def log_message(self, fmt, *args):
            if not quiet:
                sys.stderr.write("[%s] %s\n" % (label, fmt % args))

    srv = ThreadingHTTPServer((host, port), Handler)
    srv.daemon_threads = True
    return srv


def start_in_thread(srv):
    t = threading.Thread(target=srv.serve_forever, daemon=True)
    t.start()
    return t
