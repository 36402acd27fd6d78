#!/usr/bin/env python3
"""Stand-ins for the servers that can't be had here.

  api PORT DATA APK KEYDIR   the API server: HTTPS with its own key (made in KEYDIR when missing),
                             printing "PORT <port>" and "PIN <base64 SHA-256 of its public key>".
                             GET /TorleLio.apk serves the APK file; any other path is looked up in
                             the JSON data file (path -> reply, read on every request); unknown 404.
  proxy PORT [PORT ...]      proxy servers: plain TCP, any HTTP request gets "204 No Content". They
                             stand for a proxy server and the internet behind it.
"""
import base64
import hashlib
import http.server
import json
import os
import socketserver
import ssl
import subprocess
import sys
import threading


class Api(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/TorleLio.apk":
            with open(self.server.apk, "rb") as f:
                body = f.read()
            return self.reply(200, body, "application/vnd.android.package-archive")
        with open(self.server.data, encoding="utf-8") as f:
            replies = json.load(f)
        if self.path not in replies:
            return self.reply(404, b'{"error":"not found"}', "application/json")
        self.reply(200, json.dumps(replies[self.path]).encode(), "application/json")

    def reply(self, code, body, kind):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


def api(port, data, apk, keys):
    os.makedirs(keys, exist_ok=True)
    key, cert = os.path.join(keys, "key.pem"), os.path.join(keys, "cert.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt",
                        "ec_paramgen_curve:prime256v1", "-nodes", "-days", "3650", "-subj",
                        "/CN=torlelio-stand-in", "-keyout", key, "-out", cert],
                       check=True, capture_output=True)
    public = subprocess.run(["openssl", "x509", "-in", cert, "-noout", "-pubkey"],
                            check=True, capture_output=True).stdout
    spki = subprocess.run(["openssl", "pkey", "-pubin", "-outform", "DER"], input=public,
                          check=True, capture_output=True).stdout
    server = http.server.ThreadingHTTPServer(("127.0.0.1", port), Api)
    server.data, server.apk = data, apk
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("PORT %d" % server.server_address[1])
    print("PIN " + base64.b64encode(hashlib.sha256(spki).digest()).decode(), flush=True)
    server.serve_forever()


class Proxy(socketserver.StreamRequestHandler):
    def handle(self):
        while self.rfile.readline() not in (b"\r\n", b"\n", b""):
            pass
        self.wfile.write(b"HTTP/1.1 204 No Content\r\nConnection: close\r\n\r\n")


def proxies(ports):
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    socketserver.ThreadingTCPServer.daemon_threads = True
    servers = [socketserver.ThreadingTCPServer(("127.0.0.1", port), Proxy) for port in ports]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print("READY", flush=True)
    servers[0].serve_forever()


if sys.argv[1] == "api":
    api(int(sys.argv[2]), sys.argv[3], sys.argv[4], sys.argv[5])
else:
    proxies([int(p) for p in sys.argv[2:]])
