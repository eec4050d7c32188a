#!/bin/bash
# Unpacks the Android libraries (.aar) that Maven copied to target/aar: their classes go to
# target/classes, their resources are compiled with the app's by aapt, which writes every R class
# and target/res/resources.ap_; Robolectric finds them through test_config.properties.
set -e
cd "$(dirname "$0")/.."
out=target/aar; res=(-S src/main/res); pkgs=()
mkdir -p target/classes target/generated-sources/r target/res target/test-classes/com/android/tools
for a in "$out"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && (cd target/classes && jar xf "../../$j"); done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf target/classes/META-INF
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F target/res/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.xo.worktime\n' \
  "$PWD/target/res/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > target/test-classes/com/android/tools/test_config.properties
