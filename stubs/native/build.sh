#!/bin/sh
# Builds the native stand-ins under the names JNA looks for on Linux: $1/lib<name>.so.
set -e
out="$1"
here=$(dirname "$0")
for lib in "e57/libE57Java.dylib:e57.c" "rcp/RCPLibrary:rcp.c" "belteza/Livox:livox.c"; do
	name=${lib%%:*}
	src=$here/${lib##*:}
	[ -f "$src" ] || continue
	mkdir -p "$out/liblib/$(dirname "$name")"
	gcc -shared -fPIC -O2 -o "$out/liblib/$name.so" "$src"
done
