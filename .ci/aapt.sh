#!/bin/bash
# Build step (antrun, generate-sources): unzips the AARs that copy-dependencies put in target/aar/{main,test},
# rewrites in the copies what Debian's aapt 10 rejects, runs one aapt for the app's R, every library's R and
# the resources apk, and writes Robolectric's test_config.properties. Argument: the project folder.
set -euo pipefail
cd "$1"; B=$PWD/target; G=$B/generated-sources/aapt; C=$B/test-classes/com/android/tools
rm -rf "$G"; mkdir -p "$G" "$C" "$B/aapt/assets"
for a in "$B"/aar/*/*.aar; do d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"; done
# tests' manifest: the app's plus ui-test-manifest's ComponentActivity (createComposeRule), as a merge would add
M=$B/aapt/AndroidManifest.xml
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
  src/main/AndroidManifest.xml > "$M"
S=(-S src/main/res); P=()
for d in "$B"/aar/main/*/; do
  [ -d "$d/res" ] || continue
  find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
    -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
  S+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$M" "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$G" --custom-package com.app.bebinim \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -F "$B/aapt/resources.ap_"
printf '%s\n' "android_resource_apk=$B/aapt/resources.ap_" "android_merged_manifest=$M" \
  "android_merged_assets=$B/aapt/assets" "android_custom_package=com.app.bebinim" > "$C/test_config.properties"
