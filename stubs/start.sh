#!/usr/bin/env bash
# The start (README's second command): runs stubs/host/.../StartDriver.kt — the replacement API server, then the
# app under Robolectric from its launcher activity — in a JVM that reads this script's stdin directly (typed or
# piped actions). Build first with `mvn -B test`. BUILD_DIR: the Maven build directory (default target).
# The JVM settings are those of surefire's argLine in pom.xml. The app's storage is kept in $BUILD_DIR/start-data
# between starts, as a phone keeps it, with the key store stand-in's keys and the replacement server's state
# (server.json); `stubs/start.sh --fresh` starts from a new install and the seeded server instead. Arguments -Dname=value
# are JVM settings: the replacement server's (e.g. -Dstubs.server.pageSize=2) and the start's own -Dstubs.start.inactive=ID,…
# (organizations the catalog lists as not active when the app starts).
set -euo pipefail
cd "$(dirname "$0")/.."
B=$(realpath -m "${BUILD_DIR:-target}")
settings=()
for a in "$@"; do
  case "$a" in
    --fresh) rm -rf "$B/start-data" ;;
    -D*) settings+=("$a") ;;
    *) echo "stubs/start.sh: unknown argument $a (--fresh, -Dname=value)" >&2; exit 1 ;;
  esac
done
if [ ! -f "$B/test-classes/com/telrerix/eventsential/stubs/StartDriver.class" ]; then
  echo "stubs/start.sh: $B has no build: run mvn -B test first" >&2; exit 1
fi
CP=$B/start-classpath.txt
if [ ! -s "$CP" ] || [ pom.xml -nt "$CP" ]; then
  mvn -B -q dependency:build-classpath -Dbuild.dir="$B" -Dmdep.includeScope=test -Dmdep.outputFile="$CP" >&2
fi
# the local Maven repository the build used (Robolectric finds android-all there)
REPO=$(tr ':' '\n' < "$CP" | sed -n 's#/org/robolectric/android-all/.*##p' | head -1)
exec java -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="$REPO" \
  -Djavax.net.ssl.trustStore="$B/stub-server/tls.p12" -Djavax.net.ssl.trustStorePassword=stubpass \
  -Djavax.net.ssl.trustStoreType=PKCS12 -Djdk.net.hosts.file=stubs/hosts \
  -Dstubs.server.keystore="$B/stub-server/tls.p12" -Dstubs.seed=stubs/seed.json \
  -Dstubs.start.data="$B/start-data" -Dstubs.server.state="$B/start-data/server.json" ${settings[@]+"${settings[@]}"} \
  -cp "$B/test-classes:$B/classes:$(cat "$CP")" com.telrerix.eventsential.stubs.StartDriver
