#!/usr/bin/env bash
# The start: runs MainActivity under Robolectric (the host here), prints the first screen's texts
# and writes target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/build.sh test-compile exec:exec@start
