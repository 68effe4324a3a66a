#!/usr/bin/env python3
# Starts every stand-in server of DNA Media TV on this machine (Python 3 standard library only):
#   Emby media server   http://127.0.0.1:8096   (emby.py)
#   Supabase cloud      http://127.0.0.1:54321  (supabase.py; publishable key dna-local-publishable-key)
#   TVmaze              http://127.0.0.1:8097   (catalogues.py)
#   iTunes Search       http://127.0.0.1:8098   (catalogues.py)
# Usage: python3 stubs/serve.py [--host H] [--emby-port N] [--supabase-port N] [--tvmaze-port N]
#        [--itunes-port N] [--publishable-key K] [--token-ttl SECONDS] [--quiet]
# Each flag may also be given by environment (DNA_STUB_HOST, DNA_STUB_EMBY_PORT, ...). Runs until
# Ctrl-C. State is kept in memory, so every start begins from the data in stubs/data/.
import argparse
import json
import os
import sys
import time

sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))

from catalogues import ITunes, TvMaze  # noqa: E402
from common import make_server, start_in_thread  # noqa: E402
from emby import Emby  # noqa: E402
from supabase import Supabase  # noqa: E402


def main():
    env = lambda name, default: os.environ.get("DNA_STUB_" + name, default)
    ap = argparse.ArgumentParser(description="Start the DNA Media TV stand-in servers.")
    ap.add_argument("--host", default=env("HOST", "127.0.0.1"))
    ap.add_argument("--emby-port", type=int, default=int(env("EMBY_PORT", 8096)))
    ap.add_argument("--supabase-port", type=int, default=int(env("SUPABASE_PORT", 54321)))
    ap.add_argument("--tvmaze-port", type=int, default=int(env("TVMAZE_PORT", 8097)))
    ap.add_argument("--itunes-port", type=int, default=int(env("ITUNES_PORT", 8098)))
    ap.add_argument("--publishable-key", default=env("PUBLISHABLE_KEY", "dna-local-publishable-key"))
    ap.add_argument("--token-ttl", type=int, default=int(env("TOKEN_TTL", 3600)),
                    help="lifetime of a cloud access token in seconds (default 3600)")
    ap.add_argument("--quiet", action="store_true", default=env("QUIET", "") not in ("", "0"),
                    help="do not log each request")
    a = ap.parse_args()

    apps = [("Emby", a.emby_port, Emby()),
            ("Supabase", a.supabase_port, Supabase(a.publishable_key, a.token_ttl)),
            ("TVmaze", a.tvmaze_port, TvMaze()),
            ("iTunes", a.itunes_port, ITunes())]
    servers = []
    for label, port, app in apps:
        try:
            servers.append(make_server(a.host, port, app, label.lower(), a.quiet))
        except OSError as e:
            sys.exit("Cannot listen on %s:%d for %s: %s" % (a.host, port, label, e))
    for srv in servers:
        start_in_thread(srv)
    for label, port, _ in apps:
        print("%-9s http://%s:%d" % (label, a.host, port))
    print("Supabase publishable key: %s; access tokens last %d s" % (a.publishable_key, a.token_ttl))
    with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "supabase.json")) as f:
        print("Members:", ", ".join("%s / %s" % (u["email"], u["password"]) for u in json.load(f)["users"]))
    print("Ctrl-C stops all of them.", flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass
    finally:
        for srv in servers:
            srv.shutdown()
            srv.server_close()


if __name__ == "__main__":
    main()
