#!/bin/bash
# Builds librockygs: the app's own planner (src/main/jni) with the account/licence stand-in (stubs/jni).
set -e
J=$1; mkdir -p target/native
SRC=$(ls src/main/jni/*.c stubs/jni/*.c 2>/dev/null || true)
[ -z "$SRC" ] && exit 0
gcc -shared -fPIC -O2 -I"$J/include" -I"$J/include/linux" -o target/native/librockygs.so $SRC -lm
