#!/bin/bash
# Stops the podcasts' Parse backend started by start.sh: parse-server by its PID, then PostgreSQL.
set -u
cd "$(dirname "$0")"
if [ -f parse.pid ]; then
  PID="$(cat parse.pid)"
  kill "$PID" 2> /dev/null
  for _ in $(seq 50); do kill -0 "$PID" 2> /dev/null || break; sleep 0.2; done
  rm -f parse.pid
fi
if pg_ctlcluster 15 main status > /dev/null 2>&1; then
  pg_ctlcluster 15 main stop
fi
