#!/bin/bash
# Starts the podcasts' Parse backend: PostgreSQL 15 (Debian) and parse-server on 127.0.0.1:1337,
# then seeds it. Run as root from anywhere; quiet on success, logs to server/parse/parse.log.
set -eu
cd "$(dirname "$0")"
LOG="$PWD/parse.log"
: > "$LOG"
trap 'echo "parse backend failed to start, see $LOG:" >&2; tail -n 20 "$LOG" >&2' ERR

if ! command -v pg_ctlcluster > /dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q >> "$LOG" 2>&1
  apt-get install -y -q postgresql >> "$LOG" 2>&1
fi
[ -d node_modules ] || npm ci --no-audit --no-fund >> "$LOG" 2>&1

[ -d /etc/postgresql/15/main ] || pg_createcluster 15 main --port 5432 >> "$LOG" 2>&1
pg_ctlcluster 15 main status > /dev/null 2>&1 || pg_ctlcluster 15 main start >> "$LOG" 2>&1
for _ in $(seq 60); do pg_isready -q -h 127.0.0.1 -p 5432 && break; sleep 0.5; done
pg_isready -q -h 127.0.0.1 -p 5432

psql() { runuser -u postgres -- psql -q -v ON_ERROR_STOP=1 -tA "$@" < /dev/null; }
[ "$(psql -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'")" = 1 ] ||
  psql -c "CREATE ROLE parse LOGIN PASSWORD 'parse'" >> "$LOG" 2>&1
[ "$(psql -c "SELECT 1 FROM pg_database WHERE datname = 'podcasts'")" = 1 ] ||
  runuser -u postgres -- createdb -O parse podcasts >> "$LOG" 2>&1

if ! { [ -f parse.pid ] && kill -0 "$(cat parse.pid)" 2> /dev/null; }; then
  nohup node node_modules/parse-server/bin/parse-server config.json >> "$LOG" 2>&1 < /dev/null &
  echo $! > parse.pid
fi
health() { curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; }
for _ in $(seq 120); do health && break; sleep 0.5; done
health

node seed.js >> "$LOG" 2>&1
