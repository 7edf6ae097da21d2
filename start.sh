#!/usr/bin/env bash
# Starts the app on this machine: the stub backend (stubs/backend) on a free port, then MainActivity
# under Robolectric (the AppStart test class) with nexus.backend pointing at it.
set -euo pipefail
cd "$(dirname "$0")"
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
python3 stubs/backend/server.py "$port" 2>/dev/null &
stub=$!
trap 'kill $stub' EXIT
mvn -B -q test -Dtest=AppStart -Dtest.backend="http://127.0.0.1:$port"
