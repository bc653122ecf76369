#!/usr/bin/env python3
"""Stand-in for the collection server at sys.request.url, not the real server.

Listens on 127.0.0.1 at the port given on the command line (default 8081), takes each POSTed JSON
array of packets, prints one line per packet (with the basic-auth user when one is sent) and
answers 200.
Usage: stubs/collection_server.py [port]
"""
import base64
import json
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        auth = self.headers.get("Authorization", "")
        user = ""
        if auth.startswith("Basic "):
            user = " user=" + base64.b64decode(auth[6:]).decode().split(":", 1)[0]
        for packet in json.loads(body):
            print(f"{self.path}{user} {json.dumps(packet)}", flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()

    def log_message(self, format, *args):
        pass


HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8081), Handler).serve_forever()
