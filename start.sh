#!/bin/sh
# Builds the plug-in and starts it on the stand-in viewer; point-cloud files named here are opened.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
mvn -q -f "$dir/pom.xml" -DskipTests package dependency:build-classpath -Dmdep.outputFile="$dir/target/classpath.txt"
exec java -Djna.library.path="$dir/target/native" -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" com.belteza.api.StandInHost "$@"
