#!/bin/bash
# generate-sources step (exec-maven-plugin, cwd = basedir). Input: target/aar/{main,test}/*.aar from
# maven-dependency-plugin copy-dependencies. 1) AAR classes.jar + libs/*.jar -> target/classes (test-only AARs
# -> target/test-classes); 2) aapt1: R.java for the app + each AAR package, and target/app.ap_;
# 3) com/android/tools/test_config.properties for Robolectric's binary resources.
set -euo pipefail
B=$PWD; T=$B/target; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/generated-sources/r"; mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
unjar() { for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done; true; }
for a in "$T"/aar/*/*.aar; do d="${a%.aar}"; [ -d "$d" ] && continue; unzip -qo "$a" -d "$d"
  # aapt1 lacks the <id name="x"/> values tag (lifecycle 2.3+, savedstate 1.1+): rewrite as <item type="id">
  [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' {} +
done
RES=(); PKGS=()
for d in "$T"/aar/main/*/; do d="${d%/}"
  unjar "$d" "$T/classes"
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  [ -e "$d/R.txt" ] && [ ! -s "$d/R.txt" ] && continue   # empty R.txt: library code uses no R
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for d in "$T"/aar/test/*/; do unjar "${d%/}" "$T/test-classes"; done
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${RES[@]}" "${ASSETS[@]}" -I "$FW" -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.syrirel.detection
P
