#!/bin/bash
# Starts the app under Robolectric, its host here: ./launch.sh [ms to run, default 3000] [png, default target/launch.png]
# ATC_API=<url of stubs/AtcServer.java> points the app at the ATC server's stand-in.
# Needs `mvn -q test-compile` first. Prints the view tree; exit code 0 on success.
set -euo pipefail
cd "$(dirname "$0")"
[ -s target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java ${ATC_API:+-Datc.api=$ATC_API} -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.galtarel.atctrans.loop.Launcher "$@"
