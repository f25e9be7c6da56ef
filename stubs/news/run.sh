#!/usr/bin/env bash
# Starts (in the background, waiting until the port answers) or stops the news site's stand-in
# server on 127.0.0.1:8089. PID in stubs/news/news.pid, output in stubs/news/news.log.
set -euo pipefail
dir="$(cd "$(dirname "$0")" && pwd)"
port=8089
pidfile="$dir/news.pid"
case "${1:-}" in
    start)
        if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
            echo "news: already running (pid $(cat "$pidfile"))"
            exit 0
        fi
        nohup java "$dir/NewsServer.java" "$port" "$dir/data.json" > "$dir/news.log" 2>&1 &
        echo $! > "$pidfile"
        for _ in $(seq 1 150); do
            if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
                echo "news: up on 127.0.0.1:$port (pid $(cat "$pidfile"))"
                exit 0
            fi
            if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
                echo "news: failed to start, see $dir/news.log" >&2
                rm -f "$pidfile"
                exit 1
            fi
            sleep 0.2
        done
        echo "news: no answer on port $port, see $dir/news.log" >&2
        exit 1
        ;;
    stop)
        if [ -f "$pidfile" ]; then
            pid="$(cat "$pidfile")"
            kill "$pid" 2>/dev/null || true
            for _ in $(seq 1 50); do
                kill -0 "$pid" 2>/dev/null || break
                sleep 0.1
            done
            rm -f "$pidfile"
            echo "news: stopped"
        fi
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 2
        ;;
esac
