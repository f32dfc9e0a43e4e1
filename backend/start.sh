#!/bin/bash
# Starts PostgreSQL 15 and the local Parse Server, then loads the seed data. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
HEALTH=http://127.0.0.1:1337/parse/health

# 1. Node packages
[ -d node_modules ] || npm ci --no-audit --no-fund

# 2. PostgreSQL ("already running" is fine)
pg_ctlcluster 15 main start 2>/dev/null || pg_ctlcluster 15 main status >/dev/null

# 3. Role and database
psql_pg() { (cd / && runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtAc "$1"); }
for i in $(seq 30); do psql_pg 'SELECT 1' >/dev/null 2>&1 && break; sleep 1; done
[ "$(psql_pg "SELECT 1 FROM pg_roles WHERE rolname='basketcoach'")" = 1 ] ||
  psql_pg "CREATE ROLE basketcoach LOGIN PASSWORD 'basketcoach'"
[ "$(psql_pg "SELECT 1 FROM pg_database WHERE datname='basketcoach'")" = 1 ] ||
  psql_pg "CREATE DATABASE basketcoach OWNER basketcoach"

# 4. Parse Server, unless it already answers
if ! curl -sf --noproxy "*" "$HEALTH" >/dev/null; then
  nohup node_modules/.bin/parse-server config.json >> parse-server.log 2>&1 &
  echo $! > parse-server.pid
fi

# 5. Wait for it (60 s at most)
for i in $(seq 60); do curl -sf --noproxy "*" "$HEALTH" >/dev/null && break; sleep 1; done
if ! curl -sf --noproxy "*" "$HEALTH" >/dev/null; then
  echo "parse-server did not answer at $HEALTH; log tail:" >&2
  tail -n 40 parse-server.log >&2
  exit 1
fi

# 6. Seed data
node seed.js
echo "Parse Server ready at http://127.0.0.1:1337/parse"
