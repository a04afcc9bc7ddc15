#!/bin/sh
# Starts the reader as its users run it: the MIDlet jar in MicroEmulator's phone window, with the
# kiosk server's stand-in (stubs/) on loopback and the JVM's proxy pointed at it.
# Without a display: xvfb-run ./start.sh
set -e
cd "$(dirname "$0")"
[ -f target/reader.jar ] && [ -f target/microemulator.jar ] || mvn -q package -DskipTests
PORT=${KIOSK_PORT:-8765}
java stubs/KioskServer.java "$PORT" stubs/data &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp target/microemulator.jar org.microemu.app.Main target/reader.jar
