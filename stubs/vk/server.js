'use strict';
// Stand-in for VK's API (api.vk.com), which the VK SDK asks for the logged-in user's profile.
// A small Node HTTPS server (built-in modules only) on 127.0.0.1:443; stubs/start makes its
// certificate for api.vk.com and points the test JVM's host lookup and trust store at it.
// It knows the accounts in seed.json, keyed by access token, and answers one method:
//   /method/users.get: the token's account, as {"response":[{id, first_name, last_name,
//   and each of the requested `fields` it holds}]}; no token or an unknown one gets VK's
//   error 5. Parameters: query string and/or form-urlencoded POST body, merged.
// Any other path: 404. Env: VK_PORT (443), VK_CERT, VK_KEY (PEM files).
const https = require('https');
const fs = require('fs');
const path = require('path');

const PORT = Number(process.env.VK_PORT || 443);
const { accounts } = JSON.parse(fs.readFileSync(path.join(__dirname, 'seed.json'), 'utf8'));

function usersGet(p) {
  const account = accounts[p.access_token];
  if (!account) {
    const why = p.access_token ? 'invalid access_token (4)' : 'no access_token passed.';
    return { error: { error_code: 5, error_msg: `User authorization failed: ${why}`, request_params: [] } };
  }
  const user = { id: account.id, first_name: account.first_name, last_name: account.last_name };
  for (const field of String(p.fields || '').split(',').map(f => f.trim())) {
    if (field in account) user[field] = account[field];
  }
  return { response: [user] };
}

function send(res, status, body) {
  const data = Buffer.from(JSON.stringify(body));
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8', 'Content-Length': data.length });
  res.end(data);
}

const options = { key: fs.readFileSync(process.env.VK_KEY), cert: fs.readFileSync(process.env.VK_CERT) };
const server = https.createServer(options, (req, res) => {
  const chunks = [];
  req.on('data', c => chunks.push(c));
  req.on('end', () => {
    const url = new URL(req.url, 'https://api.vk.com');
    console.log(new Date().toISOString(), req.method, url.pathname);
    if (url.pathname !== '/method/users.get') {
      return send(res, 404, { error: { error_code: 3, error_msg: 'Unknown method passed' } });
    }
    const body = new URLSearchParams(Buffer.concat(chunks).toString('utf8'));
    send(res, 200, usersGet({ ...Object.fromEntries(url.searchParams), ...Object.fromEntries(body) }));
  });
});

server.listen(PORT, '127.0.0.1', () => console.log(`vk api stub listening on https://127.0.0.1:${PORT}`));
