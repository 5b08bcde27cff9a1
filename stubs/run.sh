#!/usr/bin/env bash
# Starts one of the stand-ins: bash stubs/run.sh TvSet|PhoneApp|StoreServer [-Dsetting=value ...]
# It builds the app and the stand-ins, then runs the named one with standard input and output
# left to the caller.
set -euo pipefail
cd "$(dirname "$0")/.."
main=$1; shift
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging.enabled=false "$@" \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/test.classpath)" "cn.priveren.clock.tv.$main"
