#!/bin/sh
# Runs a class of the build (browser.AppletHost with a page, server.UploadServer) from the
# project's root, with the build's classpath and without the JDK's jdk.jsobject module, which
# would shadow the netscape.javascript stand-in. Build first: mvn -q package -DskipTests
cd "$(dirname "$0")/.." || exit 1
exec java --limit-modules java.se,jdk.httpserver -cp "target/classes:$(cat target/classpath.txt)" "$@"
