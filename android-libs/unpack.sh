#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars: classes.jar and libs/*.jar into
# target/classes (of the calling module); with --res also each resource folder (fixed up for Debian's aapt) into
# target/aar-res/, and the package of each AAR with an R.txt into target/aar-packages.txt.
set -euo pipefail
cd target  # of the module that runs it
rm -rf aar-res && mkdir -p classes aar-res
: > aar-packages.txt
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  tmp=$(mktemp -d)
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d classes; fi
  done
  if [ "${1:-}" = --res ] && [ -s "$tmp/R.txt" ]; then
    sed -n '0,/package="/s/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" >> aar-packages.txt
    if [ -d "$tmp/res" ]; then
      mv "$tmp/res" "aar-res/$name"
      find "aar-res/$name" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
        -e '/name="android:lStar"/d' {} +
    fi
  fi
  rm -rf "$tmp"
done
