#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, with its stand-ins from stubs/: the
# car-pooling server (the manifest's Server-URL, port 8180), the tile server (the emulator JVM's
# HTTP proxy) and the Bluetooth GPS device (the emulated stack's registry on 127.0.0.1). Record
# stores are kept in target/run-home between starts, as on a phone; delete it to start clean.
# The stand-ins stop when the emulator exits.
# Without a display: xvfb-run -a ./run.sh
# Ports: SERVER_PORT (8180, the manifest's Server-URL), TILE_PORT (8765), BT_PORT (8090).
set -euo pipefail
cd "$(dirname "$0")"
TILE_PORT=${TILE_PORT:-8765}
BT_PORT=${BT_PORT:-8090}
SERVER_PORT=${SERVER_PORT:-8180}

mvn -B -q -DskipTests package
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath
# microemulator first, then bluecove and bluecove-emu, as the pom orders them
CP="target/classes:target/test-classes:$(cat target/run.classpath)"
(cd target && jar xf carpool-midlet-1.0.jar META-INF/MANIFEST.MF)
sed -i "s|^Server-URL: .*|Server-URL: http://localhost:$SERVER_PORT/|" target/META-INF/MANIFEST.MF
mkdir -p target/run-home

pids=""
trap 'kill $pids 2>/dev/null || true' EXIT
java -cp "$CP" carpool.CarpoolServer "$SERVER_PORT" & pids="$pids $!"
java -cp "$CP" tiles.TileServer "$TILE_PORT" & pids="$pids $!"
java -Dbluecove.emu.rmiRegistryPort="$BT_PORT" -cp "$CP" gps.GpsDevice & pids="$pids $!"
for port in "$SERVER_PORT" "$TILE_PORT" "$BT_PORT"; do
    for i in $(seq 1 100); do
        (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
        sleep 0.2
    done
done

java -Duser.home=target/run-home \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$TILE_PORT" \
    -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=127.0.0.1 -Dbluecove.emu.rmiRegistryPort="$BT_PORT" \
    -cp "$CP" org.microemu.app.Main --quit --logCallLocation false velsabex.MainMIDlet --propertiesjad target/META-INF/MANIFEST.MF
