#!/usr/bin/env bash
# Starts the stand-in ad server from stubs/ and runs the example host app against it.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/test.classpath
cp="target/test-classes:target/classes:$(cat target/test.classpath):target/monitor/classes.jar"
javac -nowarn -d target/example-classes -cp "$cp" $(find example/src -name '*.java')
python3 stubs/ad_server.py &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 0.1; done
java -Drobolectric.usePreinstrumentedJars=false -cp "target/example-classes:$cp" com.zenrovik.ads.example.HostApp
