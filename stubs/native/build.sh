#!/bin/bash
# Builds the native stand-in libopensslwrapper.so (stubs/native/*.c over OpenSSL 3) into target/native
set -e
out=target/native/libopensslwrapper.so
mkdir -p target/native
[ -f "$out" ] && [ -z "$(find stubs/native -name '*.c' -newer "$out")" ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out" stubs/native/*.c -lssl -lcrypto
