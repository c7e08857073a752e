#!/usr/bin/env bash
# Installs what the build needs (Debian's aapt and framework resources; Maven fetches the rest),
# then runs Maven with the given goals (default: test, which builds the app and runs its tests).
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
if [ ${#need[@]} -gt 0 ]; then
  sudo=$([ "$(id -u)" = 0 ] || echo sudo)
  $sudo apt-get update -qq && $sudo apt-get install -y -qq "${need[@]}"
fi
mvn -B -q "${@:-test}"
