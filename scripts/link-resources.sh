#!/bin/bash
# Called by Maven with Capacitor's src/main: unpacks the AARs' classes, links every res folder and the assets
# with Debian's aapt2 into target/app.apk, writes the libraries' R classes and points Robolectric at the apk.
set -e
cap=$1 t=$PWD/target
rm -rf "$t/aar-x" "$t/flat" "$t/assets"
mkdir -p "$t/aar-x" "$t/flat" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
res=() pkgs=()
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar) d=$t/aar-x/$name
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  [ -d "$d/res" ] && aapt2 compile --dir "$d/res" -o "$t/flat/$name.zip" && res+=(-R "$t/flat/$name.zip")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
aapt2 compile --dir src/main/res -o "$t/flat/app.zip"
mkdir "$t/assets" && cp -r src/main/assets/. "$cap/assets/." "$t/assets/"
aapt2 link -o "$t/app.apk" -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  --stable-ids src/main/stable-ids.txt --auto-add-overlay "${res[@]}" -R "$t/flat/capacitor.zip" -R "$t/flat/app.zip" \
  -A "$t/assets" --java "$t/generated-sources/aapt" --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.jalderex.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
