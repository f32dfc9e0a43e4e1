#!/bin/sh
# Starts the backend, then the app under Robolectric as a phone's launcher would: it prints the
# texts on the start screen and writes a screenshot to target/start.png.
set -e
cd "$(dirname "$0")"
backend/start.sh
mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
