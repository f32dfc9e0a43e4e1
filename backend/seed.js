// Inserts the seed rows that are missing (idempotent). Usage: node seed.js
const cfg = require('./config.json');
const rows = require('./seed/categories.json');

const headers = {
  'X-Parse-Application-Id': cfg.appId,
  'X-Parse-Master-Key': cfg.masterKey,
  'Content-Type': 'application/json',
};
const url = `${cfg.serverURL}/classes/Categories`;

async function call(method, u, body) {
  const res = await fetch(u, { method, headers, body: body && JSON.stringify(body) });
  const json = await res.json();
  if (!res.ok) throw new Error(`${method} ${u}: ${res.status} ${JSON.stringify(json)}`);
  return json;
}

(async () => {
  let added = 0;
  for (const row of rows) {
    const where = encodeURIComponent(JSON.stringify({ catid: row.catid, Language: row.Language }));
    const found = await call('GET', `${url}?where=${where}&limit=1`);
    if (found.results.length) continue;
    // Public read only: clients may read the categories but not change them.
    await call('POST', url, { ...row, ACL: { '*': { read: true } } });
    added++;
  }
  console.log(`seed: Categories ${added} added, ${rows.length - added} already there`);
})().catch((e) => { console.error(e.message); process.exit(1); });
