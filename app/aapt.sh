#!/usr/bin/env bash
# Compiles the app's resources with those of the AARs (unpacked by android-libs) through Debian's
# aapt: R for the app and every library package into target/generated-sources/r, the resource APK
# into target/resources.ap_, and Robolectric's test_config.properties pointing at both.
set -euo pipefail
cd "$(dirname "$0")"
app=$(cd .. && pwd)
libs=../android-libs/target
out=target/generated-sources/r
rm -rf "$out" && mkdir -p "$out" target/test-classes/com/android/tools
res=()
for d in "$libs"/aar-res/*; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay \
  -M "$app/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$app/src/main/res" "${res[@]}" \
  --extra-packages "$(paste -sd: "$libs/aar-packages.txt")" \
  -J "$out" -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=live.retrieve.android
PROPS
