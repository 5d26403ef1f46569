#!/usr/bin/env python3
# Stand-in for the family backend, on 127.0.0.1: python3 stubs/backend.py stubs/family.json PORT
import json
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

used_tokens, devices = set(), {}  # devices: device_id -> (agent_secret, child_id)


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        with open(sys.argv[1]) as f:
            data = json.load(f)
        if self.path == "/api/enroll/redeem":
            token = req.get("token")
            if token not in data["tokens"] or token in used_tokens:
                return self.reply(400, {"detail": "This code is invalid or was already used"})
            used_tokens.add(token)
            device_id, secret = secrets.token_hex(8), secrets.token_hex(16)
            devices[device_id] = (secret, data["tokens"][token])
            return self.reply(200, {"device_id": device_id, "child_id": devices[device_id][1], "agent_secret": secret})
        secret, child_id = devices.get(req.get("device_id"), (None, None))
        if secret is None or req.get("agent_secret") != secret:
            return self.reply(401, {"detail": "Unknown device or wrong secret"})
        child = data["children"][child_id]
        if self.path == "/api/agent/policy":
            return self.reply(200, {k: child[k] for k in ("blocked_domains", "poll_seconds", "policy")})
        if self.path != "/api/agent/heartbeat":
            return self.reply(404, {"detail": "Not found"})
        print("heartbeat", req["device_id"], "protection_active=%s tamper_state=%s"
              % (req.get("protection_active"), req.get("tamper_state")), flush=True)
        self.reply(200, {"directive": child.get("directive", "enforce")})

    def reply(self, status, body):
        self.send_response(status)
        self.end_headers()
        self.wfile.write(json.dumps(body).encode())


ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler).serve_forever()
