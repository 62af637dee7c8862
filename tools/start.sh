#!/usr/bin/env bash
# Starts the app (stubs/test/com/sydetro/host/SydetroStart.kt) and feeds it standard input.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.logging=stderr \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.sydetro.host.SydetroStart
