#!/usr/bin/env bash
# Starts the alerts replacement (stubs/) on PORT, then the app under Robolectric (the Start class),
# which reads the user's lines from standard input. Usage: bash start.sh [PORT]  (default 8443)
set -euo pipefail
cd "$(dirname "$0")"
port=${1:-8443}
[ -d node_modules ] || npm ci --no-audit --no-fund </dev/null >&2
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt </dev/null >&2
rm -f target/stub/trust.p12
python3 -u stubs/alerts_server.py "$port" target/stub 2>target/stub.log &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
until grep -q "alerts server on" target/stub.log; do
  kill -0 $stub 2>/dev/null || { cat target/stub.log >&2; exit 1; }
  sleep 0.2
done
keytool -importcert -noprompt -alias stub -file target/stub/cert.pem -keystore target/stub/trust.p12 -storepass changeit </dev/null >/dev/null 2>&1
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=target/stub/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit it.cymeria.iris.Start
