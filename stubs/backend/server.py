#!/usr/bin/env python3
"""Stand-in for the app's own backend (analytics and updates), which is not reachable here.

Speaks what AnalyticsClient and UpdateClient ask, as JSON over HTTP:
POST /api/ping   {installId, versionCode, versionName, providers}  records a ping, answers the stats
GET  /api/stats                                                     answers the stats
POST /api/saved  {installId, providerId, postId, saved}             records a saved or removed post
GET  /api/update/latest                                             {versionCode, versionName} from latest.json
GET  /api/update/apk                                                an APK of the app with that version
The stats are computed from what was recorded since the start: distinct installs, pings, and the
posts saved now (saved and not removed again).
"""
import argparse, json, os, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
lock = threading.Lock()
pings = []
saved = set()


def stats():
    with lock:
        return {'installs': len({p['installId'] for p in pings}), 'pings': len(pings), 'savedPosts': len(saved)}


def latest():
    with open(os.path.join(HERE, 'latest.json')) as f:
        return json.load(f)


def build_apk(path):
    """A resource APK of this app (manifest and resources, linked by aapt) carrying the latest version."""
    version = latest()
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
                    '-S', os.path.join(ROOT, 'src/main/res'), '-I', FRAMEWORK, '--replace-version',
                    '--version-code', str(version['versionCode']), '--version-name', version['versionName'], '-F', path],
                   check=True, capture_output=True)
    with open(path, 'rb') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    apk_path = None

    def do_GET(self):
        if self.path == '/api/stats':
            return self.send_json(stats())
        if self.path == '/api/update/latest':
            return self.send_json(latest())
        if self.path == '/api/update/apk':
            return self.send(200, 'application/vnd.android.package-archive', build_apk(self.apk_path))
        self.send(404, 'application/json', b'{"error":"not found"}')

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0)) or b'{}')
        if self.path == '/api/ping':
            with lock:
                pings.append(body)
            return self.send_json(stats())
        if self.path == '/api/saved':
            key = (body.get('installId'), body.get('providerId'), body.get('postId'))
            with lock:
                (saved.add if body.get('saved') else saved.discard)(key)
            return self.send_json({'ok': True})
        self.send(404, 'application/json', b'{"error":"not found"}')

    def send_json(self, value):
        self.send(200, 'application/json', json.dumps(value).encode())

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--port', type=int, default=8787)
    parser.add_argument('--dir', default='target/stubs', help='where the served APK is built')
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    Handler.apk_path = os.path.join(args.dir, 'update.apk')
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'backend stand-in on http://127.0.0.1:{args.port}/', file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
