#!/bin/sh
# Starts the app as a user would here: the game server's stand-in (stubs/server) on 127.0.0.1:80,
# then HomePage under Robolectric through src/test/java/html5/game/wrapper/Launch.java.
cd "$(dirname "$0")/.."
python3 -m http.server 80 --bind 127.0.0.1 --directory stubs/server >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
mvn -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false
