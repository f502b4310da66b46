#!/usr/bin/env bash
# Compiles the app (serialised with a lock, so several shells can call it) and prints the compiler's errors.
cd "$(dirname "$0")/.."
flock /tmp/melnozo-build.lock mvn -o -q -B ${1:-compile} 2>&1 | grep -E "^\[ERROR\]|^e: |error:|FAIL|Tests run" | grep -v "Help 1\|re-run Maven\|^\[ERROR\] *$\|full stack\|For more information\|http" 
