#!/usr/bin/env bash
# Starts the app on Robolectric (the host) with the stand-ins from stubs/: bash tools/start.sh
# Steps come on standard input (see stubs/AppHost.java); the screen is saved as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/build.sh -q -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" stubs.AppHost
