#!/usr/bin/env python3
"""Stand-in for the parent server, which can't be had here: a small working replacement.

It serves only what the child's app calls, JSON in and out, on loopback:
  POST /api/child/sync          {"adminActive": bool} -> {"paired", "rules", "ring"}
  POST /api/child/request-time  {"minutes", "reason", "date"} -> 200, or 409 when that date
                                already has a pending request
A request without an "Authorization: Bearer <token>" header gets 401.

Its state is a JSON file that the parent edits: "paired", "rules" (RulesData's JSON names),
"ring" (answered once, then cleared), and the "requests" it received; it also records the
device's last "adminActive".

Usage: python3 stubs/parent_server.py STATE.json PORT
"""
import json
import os
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STATE_PATH = sys.argv[1] if len(sys.argv) > 1 else ""
LOCK = threading.Lock()


def load():
    with open(STATE_PATH, encoding="utf-8") as f:
        return json.load(f)


def save(state):
    tmp = STATE_PATH + ".tmp"
    with open(tmp, "w", encoding="utf-8") as f:
        json.dump(state, f, indent=2, ensure_ascii=False)
    os.replace(tmp, STATE_PATH)


def sync(state, body):
    state["adminActive"] = bool(body.get("adminActive"))
    answer = {
        "paired": bool(state.get("paired")),
        "rules": state.get("rules", {}),
        "ring": bool(state.get("ring")),
    }
    state["ring"] = False
    return 200, answer


def request_time(state, body):
    requests = state.setdefault("requests", [])
    date = body.get("date")
    if any(r.get("date") == date and r.get("status") == "pending" for r in requests):
        return 409, {"error": "a request for this date is already pending"}
    requests.append({
        "minutes": body.get("minutes"),
        "reason": body.get("reason", ""),
        "date": date,
        "status": "pending",
    })
    return 200, {"status": "pending"}


ROUTES = {"/api/child/sync": sync, "/api/child/request-time": request_time}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        auth = self.headers.get("Authorization", "")
        if not auth.startswith("Bearer ") or not auth[len("Bearer "):].strip():
            return self.answer(401, {"error": "no device token"})
        route = ROUTES.get(self.path)
        if route is None:
            return self.answer(404, {"error": "not found"})
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"error": "not JSON"})
        with LOCK:
            state = load()
            code, answer = route(state, body)
            if code == 200:
                save(state)
        self.answer(code, answer)

    def answer(self, code, obj):
        data = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit(__doc__)
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    print(f"parent server stand-in on http://127.0.0.1:{sys.argv[2]}, state {STATE_PATH}", flush=True)
    server.serve_forever()
