#!/usr/bin/env bash
# Starts the app under Robolectric (its host here) against the server stand-in stubs/server.py on
# 127.0.0.1, and saves screenshots. `bash start.sh` boots it; `bash start.sh pair` opens the stub's
# pair link (or give any retrieve://pair link) and confirms it; add `collect` to finish setup,
# switch full collection on and fire one tick; add `update` to have the stub serve a newer APK
# (made here with aapt) and update to it from the main screen.
set -euo pipefail
cd "$(dirname "$0")"
out=$PWD/app/target/start
rm -rf "$out" && mkdir -p "$out"
pair="" link="" actions="" apk="" stub_args=()
for a in "$@"; do
  case "$a" in
    pair) pair=1 ;;
    collect|update) actions="$actions $a" ;;
    *) link="$a" ;;
  esac
done
if [[ "$actions" == *update* ]]; then
  apk=$out/retrieve-0.3.284.apk
  mkdir -p "$out/apk"
  cat > "$out/apk/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="live.retrieve.android"
    android:versionCode="407856" android:versionName="0.3.284"><application /></manifest>
XML
  aapt package -f -M "$out/apk/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
  stub_args=(--apk "$apk" --apk-version-code 407856 --apk-version-name 0.3.284)
fi
python3 -u stubs/server.py --port 0 --data "$out/stub-store.json" "${stub_args[@]}" > "$out/stub.log" 2>&1 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 50); do grep -q 'pair code' "$out/stub.log" && break; sleep 0.2; done
base=$(sed -n 's/^listening on \(http[^ ]*\)$/\1/p' "$out/stub.log")
code=$(sed -n 's/^pair code: \([A-Z0-9]*\)$/\1/p' "$out/stub.log")
if [ -n "$pair" ]; then link="retrieve://pair?code=$code&server=$base"; fi
mvn -B -q test -Dtest=StartRun -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.link="$link" -Dstart.actions="$actions" -Dstart.apk="$apk" -Dstart.out="$out" -Dstart.server="$base" > "$out/mvn.log" 2>&1 \
  || { tail -40 "$out/mvn.log"; exit 1; }
cat "$out/run.txt"
echo "stub at $base received:"
grep -E '^(GET|POST|PUT) ' "$out/stub.log" | sort | uniq -c || echo '      nothing'
echo "stub store: $out/stub-store.json"
