#!/bin/sh
# Stand-in for the target REST server: a plain python3 http.server on 127.0.0.1:8090 that serves
# the files of stubs/. Takes "start" or "stop" as KeepProxyTargetAlive calls it; the server runs
# in the background with its output detached, so this script exits at once.
dir=$(cd "$(dirname "$0")/.." && pwd)
pidfile="$dir/target-server.pid"
case "$1" in
    start)
        nohup python3 -m http.server 8090 --bind 127.0.0.1 --directory "$dir" \
            >/dev/null 2>&1 </dev/null &
        echo $! > "$pidfile"
        echo "target server started, pid $!"
        ;;
    stop)
        [ -f "$pidfile" ] && kill "$(cat "$pidfile")" && rm -f "$pidfile"
        echo "target server stopped"
        ;;
    *)
        echo "usage: $0 start|stop" >&2
        exit 1
        ;;
esac
