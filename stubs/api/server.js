'use strict';
// Stand-in for the app's own backend API (news, likes, comments, questions, service points).
// A small Node server (built-in modules only) on localhost:8090 that works on seed.json loaded
// into memory at start: paging, per-user likes, new comments with ids and times, distance to
// points. Likes and comments added while it runs are kept in memory only.
// Parameters: query string and/or a JSON or form-urlencoded POST body, merged.
// Every answer: {"meta":{"error":bool,"code":number,"message":string|null},"results":{...}}.
// Env: API_PORT (8090), APP_SCHEME (replaces {{APP_SCHEME}} in news content).
const http = require('http');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');

const PORT = Number(process.env.API_PORT || 8090);
const POI_RADIUS_M = 10000;

const seed = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));
const categories = new Map(seed.categories.map(c => [c.id, c]));
const news = seed.news.map(n => ({
  ...n,
  content: n.content.split('{{APP_SCHEME}}').join(process.env.APP_SCHEME || ''),
  likes: new Map(n.likes.map(userId => [userId, n.news_date])), // user_id -> liked at (s)
}));
let lastCommentId = Math.max(0, ...news.flatMap(n => n.comments.map(c => c.id)));

const now = () => Math.floor(Date.now() / 1000);

function newsJson(n, userId) {
  return {
    id: n.id, title: n.title, subtitle: n.subtitle, content: n.content, image_url: n.image_url,
    copyright: n.copyright, website: n.website, tags: n.tags, news_date: n.news_date,
    likes_count: n.likes.size,
    user_liked: userId && n.likes.has(userId) ? 1 : 0,
    category: categories.get(n.category_id) || {},
    allow_comments: n.allow_comments ? 1 : 0,
    comments_count: n.comments.length,
    comments: n.comments,
  };
}

function findNews(id) {
  return news.find(n => String(n.id) === String(id).trim());
}

function distanceM(lat1, lon1, lat2, lon2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lon2 - lon1) * rad / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

class ApiError extends Error {}

const routes = {
  '/api/news'(p) {
    const page = Math.max(1, parseInt(p.page, 10) || 1);
    const perPage = Math.max(1, parseInt(p.per_page, 10) || 10);
    const sorted = [...news].sort((a, b) => b.news_date - a.news_date);
    return { news: sorted.slice((page - 1) * perPage, page * perPage).map(n => newsJson(n, p.user_id)) };
  },

  '/api/likes'(p) {
    const userId = String(p.user_id || '').trim();
    if (!userId) throw new ApiError('Не указан пользователь');
    const n = p.news_id == null ? null : findNews(p.news_id);
    if (!n) throw new ApiError('Новость не найдена');
    let like = null;
    if (n.likes.has(userId)) {
      n.likes.delete(userId);
    } else {
      n.likes.set(userId, now());
      like = { news_id: n.id, user_id: userId, created_at: n.likes.get(userId) };
    }
    return { like, news_id: n.id, likes_count: n.likes.size };
  },

  '/api/comments'(p) {
    const content = String(p.content == null ? '' : p.content).trim();
    if (!content) throw new ApiError('Комментарий не может быть пустым');
    const n = p.news_id == null ? null : findNews(p.news_id);
    if (!n) throw new ApiError('Новость не найдена');
    if (!n.allow_comments) throw new ApiError('Комментарии к этой новости закрыты');
    const author = String(p.author || '').trim() || null; // none sent: the app shows its own default
    const comment = { id: ++lastCommentId, author, content, user_id: p.user_id == null ? null : String(p.user_id), created_at: now() };
    n.comments.push(comment);
    return { comment: { id: comment.id, created_at: comment.created_at, content, user_id: comment.user_id, news_id: n.id, author } };
  },

  '/api/questions'() {
    return { questions: seed.questions };
  },

  '/api/poi'(p) {
    const lat = parseFloat(p.latitude);
    const lon = parseFloat(p.longitude);
    if (!Number.isFinite(lat) || !Number.isFinite(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
      throw new ApiError('Неверные координаты');
    }
    const poi = seed.poi
      .map(q => ({ q, d: distanceM(lat, lon, q.latitude, q.longitude) }))
      .filter(x => x.d <= POI_RADIUS_M)
      .sort((a, b) => a.d - b.d)
      .map(({ q }) => ({ ...q, latitude: String(q.latitude), longitude: String(q.longitude) }));
    return { poi };
  },
};

// One 32x32 solid-colour PNG for every /images/<name>.png.
function makePng(size, [r, g, b]) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4); len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4); crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const ihdr = Buffer.alloc(13);
  ihdr.writeUInt32BE(size, 0); ihdr.writeUInt32BE(size, 4);
  ihdr[8] = 8; ihdr[9] = 2; // 8-bit RGB
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(size * 3).map((_, i) => [r, g, b][i % 3])]);
  return Buffer.concat([
    Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
    chunk('IHDR', ihdr),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
    chunk('IEND', Buffer.alloc(0)),
  ]);
}
const PNG = makePng(32, [0x15, 0x65, 0xc0]);

function parseBody(req, raw) {
  const text = raw.toString('utf8').trim();
  if (!text) return {};
  const type = String(req.headers['content-type'] || '');
  if (type.includes('json') || text.startsWith('{')) {
    const v = JSON.parse(text);
    return v && typeof v === 'object' ? v : {};
  }
  return Object.fromEntries(new URLSearchParams(text));
}

function send(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

const ok = results => ({ meta: { error: false, code: 200, message: null }, results });
const fail = (code, message) => ({ meta: { error: true, code, message }, results: {} });

const server = http.createServer((req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'http://localhost');
    const route = url.pathname.replace(/\/+$/, '') || '/';
    console.log(new Date().toISOString(), req.method, req.url);
    if (route === '/health') return send(res, 200, ok({ status: 'ok' }));
    if (/^\/images\/[^/]+\.png$/.test(route)) {
      res.writeHead(200, { 'Content-Type': 'image/png', 'Content-Length': PNG.length });
      return res.end(PNG);
    }
    const handler = routes[route];
    if (!handler) return send(res, 404, fail(404, 'Ресурс не найден'));
    let params;
    try {
      params = { ...Object.fromEntries(url.searchParams), ...parseBody(req, Buffer.concat(chunks)) };
    } catch (e) {
      return send(res, 400, fail(400, 'Неверный формат запроса'));
    }
    try {
      send(res, 200, ok(handler(params)));
    } catch (e) {
      const known = e instanceof ApiError;
      if (!known) console.error(e);
      const code = known ? 400 : 500;
      send(res, code, fail(code, known ? e.message : 'Внутренняя ошибка сервера'));
    }
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`api stub listening on http://localhost:${PORT}`));
