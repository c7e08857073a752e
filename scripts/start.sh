#!/usr/bin/env bash
# The start: starts the boards' stand-in (stubs/boards/server.py, HTTPS on 127.0.0.1:443), runs
# MainActivity under Robolectric (the host here) against it, prints the first screen's texts and
# writes target/screenshots/start.png, then stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/stubs
python3 stubs/boards/server.py --dir target/stubs 2> target/stubs/boards.log &
boards=$!
trap 'kill $boards 2>/dev/null' EXIT
until grep -q "stand-in on" target/stubs/boards.log; do
  kill -0 $boards 2>/dev/null || { cat target/stubs/boards.log >&2; exit 1; }
  sleep 0.2
done
stubs=$PWD/target/stubs
bash scripts/build.sh test-compile exec:exec@start "-Dstart.args=-Djdk.net.hosts.file=$stubs/hosts \
-Djavax.net.ssl.trustStore=$stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=safeboard"
