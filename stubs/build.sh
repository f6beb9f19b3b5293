#!/usr/bin/env bash
# Stand-in build: compiles the stand-in application (stubs/app) into the two jars that the
# stand-in update server serves from stubs/server. CP: a class path with JavaFX, Maven's by default.
set -e
cd "$(dirname "$0")"
[ -n "$CP" ] || CP=$(mvn -q -B -f ../pom.xml dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
out=$(mktemp -d)
javac -cp "$CP" -d "$out" app/stub/App.java
jar cf server/app.jar -C "$out" stub/App.class
jar cf server/app-text.jar -C app stub/started.txt
rm -rf "$out"
