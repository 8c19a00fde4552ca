#!/usr/bin/env bash
# Builds the stand-in MiLaucher bundle (a jar of JVM classes with OSGi headers) into
# src/main/assets/MiLaucher.apk. Usage: stubs/milaucher/build.sh <host classes dir> <android-all jar>
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$(mktemp -d)
javac -nowarn -encoding UTF-8 -d "$out" -cp "$1:$2" $(find "$here/src" -name '*.java')
mkdir -p "$here/../../src/main/assets"
jar cfm "$here/../../src/main/assets/MiLaucher.apk" "$here/MANIFEST.MF" -C "$out" .
rm -rf "$out"
