#!/usr/bin/env python3
"""A replacement for the app's alerts server (the backend behind apiBase), which can't be had here.

POST /api/location-alerts {"latitude", "longitude"} answers onIsland (inside the island's outline),
stations (the gauges within radiusKm, else the nearest) and alerts (per gauge, its level the number
of thresholds its reading passes; and the official alert), from alerts.json read on each request.
HTTPS, with a self-signed certificate for localhost made at start in CERT_DIR.

Usage: python3 stubs/alerts_server.py PORT [CERT_DIR]   (CERT_DIR defaults to target/stub)
"""
import json
import math
import os
import ssl
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "alerts.json")


def inside(lat, lon, outline):
    # Ray casting over the outline's [latitude, longitude] points.
    result = False
    for (lat1, lon1), (lat2, lon2) in zip(outline, outline[1:] + outline[:1]):
        if (lat1 > lat) != (lat2 > lat) and lon < lon1 + (lat - lat1) * (lon2 - lon1) / (lat2 - lat1):
            result = not result
    return result


def km(lat, lon, gauge):
    x = math.radians(gauge["longitude"] - lon) * math.cos(math.radians((lat + gauge["latitude"]) / 2))
    return 6371 * math.hypot(x, math.radians(gauge["latitude"] - lat))


def answer(lat, lon, data):
    on_island = inside(lat, lon, data["island"])
    stations, alerts = [], []
    if on_island:
        nearest = sorted(data["gauges"], key=lambda gauge: km(lat, lon, gauge))
        stations = [g for g in nearest if km(lat, lon, g) <= data["radiusKm"]] or nearest[:1]
    for gauge in stations:
        level = sum(gauge["rainMm"] > threshold for threshold in data["thresholdsMm"])
        alerts.append({
            "id": "gauge:" + gauge["name"], "level": level, "active": level > 0,
            "title": "Soglia di pioggia superata a " + gauge["name"],
            "detail": "%s mm nell'ultima ora (soglie %s mm)." % (gauge["rainMm"], data["thresholdsMm"]),
        })
    official = data["official"]
    alerts.append(dict(official, id="official", active=official["level"] > 0))
    return {"onIsland": on_island, "stations": [{"name": g["name"]} for g in stations], "alerts": alerts}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        if self.path != "/api/location-alerts":
            return self.reply(404, {"error": "not found"})
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            lat, lon = float(body["latitude"]), float(body["longitude"])
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {"error": "latitude and longitude expected"})
        with open(DATA, encoding="utf-8") as data:
            self.reply(200, answer(lat, lon, json.load(data)))

    def reply(self, status, body):
        payload = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    port = int(sys.argv[1])
    cert_dir = sys.argv[2] if len(sys.argv) > 2 else "target/stub"
    os.makedirs(cert_dir, exist_ok=True)
    cert, key = os.path.join(cert_dir, "cert.pem"), os.path.join(cert_dir, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "30",
                    "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1",
                    "-keyout", key, "-out", cert], check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("alerts server on https://localhost:%d, certificate %s" % (port, cert), file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
