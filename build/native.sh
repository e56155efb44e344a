#!/usr/bin/env bash
# Build step for the voice client's native libraries (see README): compiles the JNI sources in
# src/main/c with this machine's gcc into <out>, next to Debian's libFLAC (package libflac-dev) under
# the names the Java side loads: libFLAC.so (System.loadLibrary) and libFLAC.so.8.3.0 / libFLAC.so.8
# (LibLoader). Tests find <out> as java.library.path and as the app's nativeLibraryDir.
set -euo pipefail
out=$1
mkdir -p "$out"
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
cflags=(-shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux")

flac=$(readlink -f "$(gcc -print-file-name=libFLAC.so)")
[ -f "$flac" ] || { echo "libFLAC.so not found: install libflac-dev" >&2; exit 1; }
for name in libFLAC.so libFLAC.so.8 libFLAC.so.8.3.0; do
  ln -sfn "$flac" "$out/$name"
done

build() { # $1 = library name, $2 = source, then extra linker arguments
  local lib="$out/lib$1.so" src=src/main/c/$2
  shift 2
  if [ ! -f "$lib" ] || [ "$src" -nt "$lib" ] || [ "$0" -nt "$lib" ]; then
    gcc "${cflags[@]}" -o "$lib" "$src" "$@"
  fi
}
build LibFlacWrapper LibFlacWrapper.c -lFLAC -lpthread
build IOUtils IOUtils.c
build fft fft.c -lm
