#!/usr/bin/env bash
# The start: builds the app, then runs it under Robolectric (StartApp) with plugin calls read from
# standard input, one JSON object a line.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests test-compile </dev/null >&2
exec "${TEST_JAVA_HOME:-/usr/lib/jvm/temurin-25-jdk-amd64}/bin/java" -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.fendator.capacitor.StartApp
