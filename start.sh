#!/usr/bin/env bash
# The app's start, after the build: starts the parent-server stand-in (stubs/) on loopback and
# runs the app under Robolectric, which plays Android's part (see AppStart).
# Usage: bash start.sh PACKAGE...   State file: $STATE (default target/parent-state.json, copied
# from stubs/sample-state.json when missing); port: $PORT (default 8765).
set -euo pipefail
cd "$(dirname "$0")"
port=${PORT:-8765}
state=${STATE:-target/parent-state.json}
mkdir -p "$(dirname "$state")"
[ -f "$state" ] || cp stubs/sample-state.json "$state"
python3 stubs/parent_server.py "$state" "$port" &
server=$!
trap 'kill $server' EXIT
packages=$(IFS=,; echo "$*")
mvn -B -q -Dstyle.color=never test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.server="http://127.0.0.1:$port" -Dstart.packages="$packages"
