#!/bin/bash
# Starts the app under Robolectric, its host here: ./launch.sh [ms to run, default 3000] [png, default target/launch.png]
# ATC_API (default http://127.0.0.1:8080/api) is the address of the ATC server's stand-in, stubs/AtcServer.java.
# Needs `mvn -q test-compile` first. Prints the view tree; exit code 0 on success.
set -euo pipefail
cd "$(dirname "$0")"
[ -s target/cp.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java -Datc.api="${ATC_API:-http://127.0.0.1:8080/api}" -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.galtarel.atctrans.loop.Launcher "$@"
