#!/usr/bin/env python3
"""Stand-in for the media server that the TV app talks to (the real one can't be had here).

Serves the app's API from catalog.json and rules.txt beside this file, computing every answer
from that data on each request:
  GET  /api/tv/config, /api/tv/home, /api/tv/search?=text, /api/tv/film/{id},
       /api/tv/film/{id}/sources, /api/tv/filters, /api/tv/filters/rules.txt, /api/air/status
  POST /api/tv/filters/report   (kept in memory and printed)
  GET  /player/{id}/{n} (a page with a <video>), /media/{file}, /files/{file} (placeholder bytes)
Paths with doubled slashes and the search text under an empty parameter name are accepted, as
the app sends them.  Start:  python3 stubs/media-server/server.py --port 8080
"""
import argparse, hashlib, json, os, re, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CATALOG = os.path.join(HERE, 'catalog.json')
RULES = os.path.join(HERE, 'rules.txt')
STARTED = time.time()
reports = []


def load():
    with open(CATALOG, encoding='utf-8') as f:
        return json.load(f)


def item(f):
    rating = next((r['rating'] for r in f.get('ratings', []) if r['label'] == 'КП'), '')
    return {'id': f['id'], 'title': f['title'], 'year': f['year'], 'poster': f.get('poster', ''),
            'rating': rating, 'available': f.get('in_catalog', True)}


def film(c, f):
    seasons = f.get('seasons', [])
    by_id = {x['id']: x for x in c['films']}
    return {'id': f['id'], 'title': f['title'], 'originalTitle': f.get('originalTitle', ''), 'year': f['year'],
            'poster': f.get('poster', ''), 'description': f.get('description', ''), 'type': f.get('type', ''),
            'age': f.get('age', ''), 'genres': f.get('genres', []), 'countries': f.get('countries', []),
            'audio': f.get('audio', ''), 'ratings': f.get('ratings', []), 'seasonsCount': len(seasons),
            'episodesCount': sum(s['episodes'] for s in seasons), 'seasons': seasons,
            'voices': [{'name': v} for v in f.get('voices', [])], 'trailer': f.get('trailer', ''),
            'inCatalog': f.get('in_catalog', True),
            'similar': [item(by_id[i]) for i in f.get('similar', []) if i in by_id and not by_id[i].get('hidden')]}


def rules_info():
    data = open(RULES, 'rb').read()
    lines = [l for l in data.decode('utf-8').splitlines() if l.strip() and not l.startswith('!')]
    return data, hashlib.sha1(data).hexdigest()[:12], len(lines)


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, ctype='application/json; charset=utf-8', extra=None):
        if not isinstance(body, bytes):
            body = (json.dumps(body, ensure_ascii=False) if ctype.startswith('application/json') else body).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(body)

    def base(self):
        return 'http://' + (self.headers.get('Host') or '127.0.0.1')

    def do_POST(self):
        path = re.sub('/+', '/', urlsplit(self.path).path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8', 'replace')
        if path == '/api/tv/filters/report':
            reports.append(body)
            print('report:', body, flush=True)
            return self.send(200, {'ok': True, 'stored': len(reports)})
        self.send(404, {'error': 'Нет такого адреса: ' + path})

    def do_GET(self):
        url = urlsplit(self.path)
        path = re.sub('/+', '/', url.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        c = load()
        films = c['films']
        if path == '/api/tv/config':
            app = c['app']
            return self.send(200, {'ok': True, 'api': 1, 'server_version': c['server_version'], 'site': c['site'],
                                   'features': {'air': bool(c['air']), 'details': True},
                                   'app': {'version_code': app['version_code'], 'url': '/files/' + app['file']}})
        if path == '/api/tv/home':
            shown = [f for f in films if f.get('in_catalog', True) and not f.get('hidden')]
            rows = [('new', 'Новинки', sorted(shown, key=lambda f: f['year'], reverse=True)[:8])]
            for kind, title in (('фильм', 'Фильмы'), ('сериал', 'Сериалы')):
                rows.append((kind, title, [f for f in shown if f.get('type') == kind]))
            return self.send(200, {'rows': [{'id': i, 'title': t, 'items': [item(f) for f in fs]} for i, t, fs in rows if fs],
                                   'hints': c['hints']})
        if path == '/api/tv/search':
            q = query.get('', '').strip()
            if any(w in q.lower() for w in c['withheld']):
                return self.send(451, {'error': 'Этот запрос недоступен по требованию правообладателя'})
            found = [f for f in films if q.lower() in f['title'].lower() or q.lower() in f.get('originalTitle', '').lower()]
            return self.send(200, {'query': q, 'items': [item(f) for f in found if not f.get('hidden')],
                                   'hidden': sum(1 for f in found if f.get('hidden'))})
        m = re.fullmatch(r'/api/tv/film/([^/]+)(/sources)?', path)
        if m:
            f = next((x for x in films if x['id'] == m.group(1)), None)
            if f is None:
                return self.send(404, {'error': 'Фильм не найден'})
            if not m.group(2):
                return self.send(200, film(c, f))
            srcs = [{'name': n, 'url': '%s/player/%s/%d' % (self.base(), f['id'], i), 'kind': 'iframe', 'ok': i == 0}
                    for i, n in enumerate(f.get('sources', []))]
            return self.send(200, {'sources': srcs, 'referer': self.base() + '/',
                                   'error': None if srcs else 'Для этого фильма на сервере нет плееров'})
        if path == '/api/tv/filters':
            data, version, count = rules_info()
            flt = c['filters']
            return self.send(200, {'enabled': True, 'version': version, 'updated': os.path.getmtime(RULES), 'rules': count,
                                   'size': len(data), 'url': '/api/tv/filters/rules.txt', 'whitelist': flt['whitelist'],
                                   'refresh_hours': flt['refresh_hours'], 'report': flt['report'],
                                   'skip_video_ads': flt['skip_video_ads'], 'vast_hosts': flt['vast_hosts']})
        if path == '/api/tv/filters/rules.txt':
            return self.send(200, rules_info()[0], 'text/plain; charset=utf-8')
        if path == '/api/air/status':
            air = c['air']
            total = sum(a['duration'] for a in air)
            if not total:
                return self.send(200, {'success': True, 'enabled': True, 'has_videos': False, 'is_playing': False})
            t = (time.time() - STARTED) % total
            for a in air:
                if t < a['duration']:
                    break
                t -= a['duration']
            return self.send(200, {'success': True, 'enabled': True, 'has_videos': True, 'is_playing': True,
                                   'current': {'id': a['id'], 'title': a['title'], 'duration': a['duration'],
                                               'position': round(t, 1), 'stream_url': '/media/' + a['file']}})
        m = re.fullmatch(r'/player/([^/]+)/(\d+)', path)
        if m:
            return self.send(200, '<!doctype html><html><body style="margin:0;background:#000">'
                                  '<video src="/media/%s-%s.mp4" controls autoplay style="width:100%%;height:100%%">'
                                  '</video></body></html>' % m.groups(), 'text/html; charset=utf-8')
        m = re.fullmatch(r'/(media|files)/([\w.-]+)', path)
        if m:
            # placeholder bytes standing for the named video or package
            body = ('stand-in %s %s\n' % m.groups()).encode() * 64
            return self.send(200, body, 'video/mp4' if m.group(1) == 'media' else 'application/vnd.android.package-archive')
        self.send(404, {'error': 'Нет такого адреса: ' + path})

    def log_message(self, fmt, *args):
        print('%s %s' % (self.command, self.path), flush=True)


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--port', type=int, default=8080)
    ap.add_argument('--host', default='127.0.0.1')
    a = ap.parse_args()
    print('media-server stand-in on http://%s:%d' % (a.host, a.port), flush=True)
    ThreadingHTTPServer((a.host, a.port), Handler).serve_forever()
