#!/usr/bin/env bash
# Starts the media-server stand-in (stubs/media-server) on a free port and the app under
# Robolectric against it; the screenshot lands in target/screenshot.png.
# --no-server: the app alone, with no address saved (it shows Setup).
set -euo pipefail
cd "$(dirname "$0")/.."
server=""
if [ "${1:-}" != "--no-server" ]; then
  port=$(python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
  python3 stubs/media-server/server.py --port "$port" > /tmp/kghd-media-server.log 2>&1 &
  trap 'kill $! 2>/dev/null || true' EXIT
  server="http://127.0.0.1:$port"
  for _ in $(seq 50); do python3 -c "import urllib.request; urllib.request.urlopen('$server/api/tv/config')" 2>/dev/null && break; sleep 0.2; done
fi
mvn -B -q test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dkghd.server="$server"
echo "screenshot: target/screenshot.png"
