#!/usr/bin/env python3
"""Stand-in for the five image boards of BooruConfig (the real hosts are not reachable here).

Answers the three API families the way BooruApi asks them, from the posts in posts.tsv:
GELBOORU  /index.php?page=dapi&s=post&q=index&json=1&limit&pid&tags  -> {"@attributes", "post": [...]}
DANBOORU  /posts.json?limit&page&tags                                -> [{"tag_string", "file_url", ...}]
MOEBOORU  /post.json?limit&page&tags                                 -> [{"tags", "file_url", ...}]
Every tag filters (-tag excludes, rating:x matches the rating); limit and pid/page pick the page.
It also serves the media the posts name: plain one-colour PNGs, one short MP4 and one GIF.

The app keeps its real URLs. This program writes, under --dir, a certificate for the board and
media host names, a trust store holding it and a hosts file mapping those names to 127.0.0.1; the
JVM that runs the app is started with -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore.
"""
import argparse, hashlib, json, os, ssl, struct, subprocess, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
# API host -> (board id in posts.tsv, API family, media host)
BOARDS = {
    'safebooru.org': ('safebooru', 'gelbooru', 'safebooru.org'),
    'gelbooru.com': ('gelbooru', 'gelbooru', 'img3.gelbooru.com'),
    'api.rule34.xxx': ('rule34', 'gelbooru', 'rule34.xxx'),
    'aibooru.online': ('aibooru', 'danbooru', 'aibooru.online'),
    'konachan.com': ('konachan', 'moebooru', 'konachan.com'),
}
# Media hosts, with the Gelbooru mirrors BooruPost falls back to for videos.
MEDIA_HOSTS = ['rule34.xxx'] + [f'img{i}.gelbooru.com' for i in (1, 2, 3, 4)] + [f'video-cdn{i}.gelbooru.com' for i in (1, 2, 3, 4)]
HOST_NAMES = list(BOARDS) + MEDIA_HOSTS
TRUST_PASSWORD = 'safeboard'


def load_posts():
    posts = []
    with open(os.path.join(HERE, 'posts.tsv')) as f:
        for line in f:
            if line.startswith('#') or not line.strip():
                continue
            board, pid, rating, author, ext, size, tags = line.rstrip('\n').split('\t')
            width, height = size.split('x')
            posts.append(dict(board=board, id=int(pid), rating=rating, author=author, ext=ext,
                              width=int(width), height=int(height), tags=tags.split()))
    return posts


POSTS = load_posts()


def matches(post, query):
    for tag in query.split():
        if tag.startswith('-'):
            if tag[1:] in post['tags']:
                return False
        elif tag.startswith('rating:'):
            wanted = tag[7:]
            if post['rating'] != wanted and post['rating'][:1] != wanted[:1]:
                return False
        elif tag not in post['tags']:
            return False
    return True


def as_json(post, family, media_host):
    """The post in the shape the board's API family gives it."""
    stem = f"{post['tags'][0]}_{post['id']}"
    name = f"{stem}.{post['ext']}"
    base = f'https://{media_host}'
    tags = ' '.join(post['tags'])
    if family == 'gelbooru':
        directory = f"{post['id'] % 97:02x}/{post['id'] % 89:02x}"
        return {'id': post['id'], 'tags': tags, 'rating': post['rating'], 'owner': post['author'],
                'width': post['width'], 'height': post['height'], 'directory': directory, 'image': name,
                'file_url': f'{base}/images/{directory}/{name}',
                'sample_url': f'{base}/samples/{directory}/sample_{stem}.jpg',
                'preview_url': f'{base}/thumbnails/{directory}/thumbnail_{stem}.jpg', 'source': ''}
    if family == 'danbooru':
        return {'id': post['id'], 'tag_string': tags, 'tag_string_artist': post['author'],
                'rating': post['rating'][0], 'image_width': post['width'], 'image_height': post['height'],
                'file_ext': post['ext'], 'file_url': f'{base}/data/original/{name}',
                'large_file_url': f'{base}/data/sample/sample_{stem}.jpg',
                'preview_file_url': f'{base}/data/preview/thumbnail_{stem}.jpg'}
    return {'id': post['id'], 'tags': tags, 'author': post['author'], 'rating': post['rating'][0],
            'width': post['width'], 'height': post['height'], 'file_ext': post['ext'],
            'file_url': f'{base}/image/{name}', 'sample_url': f'{base}/sample/sample_{stem}.jpg',
            'preview_url': f'{base}/data/preview/thumbnail_{stem}.jpg'}


def search(host, path, params):
    board, family, media_host = BOARDS[host]
    first = lambda key, default: params.get(key, [default])[0]
    tags = first('tags', '')
    found = [p for p in POSTS if p['board'] == board and matches(p, tags)]
    if family == 'gelbooru':
        if path != '/index.php' or first('page', '') != 'dapi' or first('s', '') != 'post':
            return 404, {'success': 'false', 'message': 'unknown request'}
        limit = int(first('limit', '100'))
        offset = int(first('pid', '0')) * limit
        page = [as_json(p, family, media_host) for p in found[offset:offset + limit]]
        return 200, {'@attributes': {'limit': limit, 'offset': offset, 'count': len(found)}, 'post': page}
    if path != {'danbooru': '/posts.json', 'moebooru': '/post.json'}[family]:
        return 404, {'success': False, 'message': 'unknown request'}
    limit = int(first('limit', '20'))
    offset = (max(int(first('page', '1')), 1) - 1) * limit
    return 200, [as_json(p, family, media_host) for p in found[offset:offset + limit]]


def png(stem, width=160, height=120):
    """A one-colour PNG; the colour comes from the post, so a post's thumbnail and image agree."""
    r, g, b = hashlib.md5(stem.encode()).digest()[:3]
    row = b'\x00' + bytes((r, g, b)) * width
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height)) + chunk(b'IEND', b''))


def media(path):
    name = path.rsplit('/', 1)[-1]
    stem, _, ext = name.rpartition('.')
    ext = ext.lower()
    if ext in ('mp4', 'webm', 'm4v', 'mov'):
        return 'video/mp4', open(os.path.join(HERE, 'media', 'clip.mp4'), 'rb').read()
    if ext == 'gif':
        return 'image/gif', open(os.path.join(HERE, 'media', 'anim.gif'), 'rb').read()
    if ext in ('jpg', 'jpeg', 'png', 'webp'):
        for prefix in ('thumbnail_', 'sample_'):
            stem = stem[len(prefix):] if stem.startswith(prefix) else stem
        return 'image/png', png(stem)
    return None, None


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        host = (self.headers.get('Host') or '').split(':')[0]
        url = urlsplit(self.path)
        if host in BOARDS and url.path in ('/index.php', '/posts.json', '/post.json'):
            status, body = search(host, url.path, parse_qs(url.query))
            return self.send(status, 'application/json', json.dumps(body).encode())
        kind, data = media(url.path)
        if data is None:
            return self.send(404, 'text/plain', b'not found')
        start, end = 0, len(data) - 1
        ranged = (self.headers.get('Range') or '').startswith('bytes=')
        if ranged:
            first, _, last = self.headers['Range'][6:].split(',')[0].partition('-')
            start = int(first or 0)
            end = min(int(last), end) if last else end
        self.send(206 if ranged else 200, kind, data[start:end + 1],
                  {'Content-Range': f'bytes {start}-{end}/{len(data)}'} if ranged else {})

    def send(self, status, kind, body, headers=None):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('Accept-Ranges', 'bytes')
        for key, value in (headers or {}).items():
            self.send_header(key, value)
        self.end_headers()
        self.wfile.write(body)


def prepare(directory):
    """Certificate and key for the host names, the trust store and the hosts file."""
    os.makedirs(directory, exist_ok=True)
    cert, key, store = (os.path.join(directory, n) for n in ('boards-cert.pem', 'boards-key.pem', 'truststore.p12'))
    if not os.path.exists(store):
        names = ','.join(f'DNS:{n}' for n in HOST_NAMES)
        subprocess.run(['openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '365', '-keyout', key,
                        '-out', cert, '-subj', '/CN=SafeBoard boards stand-in', '-addext', f'subjectAltName={names}'],
                       check=True, capture_output=True)
        subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'boards', '-file', cert, '-keystore', store,
                        '-storetype', 'PKCS12', '-storepass', TRUST_PASSWORD], check=True, capture_output=True)
    with open(os.path.join(directory, 'hosts'), 'w') as f:
        f.write('127.0.0.1 localhost ' + ' '.join(HOST_NAMES) + '\n')
    return cert, key


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument('--dir', default='target/stubs', help='where the certificate, trust store and hosts file go')
    parser.add_argument('--port', type=int, default=443)
    args = parser.parse_args()
    cert, key = prepare(args.dir)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f'boards stand-in on https://127.0.0.1:{args.port} for {", ".join(BOARDS)}', file=sys.stderr, flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
