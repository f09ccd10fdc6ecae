#!/usr/bin/env bash
# Stand-in for S3: starts or stops S3Proxy (in-memory) with stubs/s3/s3proxy.conf on 127.0.0.1:18090.
#   stubs/s3/s3proxy.sh start | stop
# The app reaches it once the SharedPreferences "s3_settings" hold endpoint=http://127.0.0.1:18090,
# access_key=local-identity, secret_key=local-credential (see README).
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
JAR=$HERE/../../target/s3proxy/s3proxy.jar
PID=/tmp/tvserver-s3proxy.pid
case "${1:-start}" in
start)
  [ -f "$JAR" ] || mvn -q -B -f "$HERE/../../pom.xml" initialize
  nohup java -jar "$JAR" --properties "$HERE/s3proxy.conf" > /tmp/tvserver-s3proxy.log 2>&1 &
  echo $! > "$PID"
  for _ in $(seq 1 150); do
    [ "$(curl -s -o /dev/null -w '%{http_code}' http://127.0.0.1:18090/ || true)" != 000 ] && { echo "S3Proxy at http://127.0.0.1:18090"; exit 0; }
    sleep 0.2
  done
  cat /tmp/tvserver-s3proxy.log; exit 1
  ;;
stop)
  [ -f "$PID" ] && kill "$(cat "$PID")" && rm -f "$PID"
  ;;
esac
