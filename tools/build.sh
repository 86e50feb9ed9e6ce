#!/usr/bin/env bash
# Builds the app and runs its tests from a clean checkout: bash tools/build.sh   (extra args go to Maven)
# Installs aapt, android-framework-res and unzip with apt-get when missing.
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt  >/dev/null 2>&1 || need+=(aapt)
command -v unzip >/dev/null 2>&1 || need+=(unzip)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  SUDO=; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  $SUDO apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $SUDO apt-get install -y -qq "${need[@]}"
fi
exec mvn -B clean test "$@"
