#!/usr/bin/env bash
# Build step run by maven-antrun-plugin: Maven puts no AAR on a class path, so this unpacks the AARs
# that copy-dependencies left in target/aar, puts their classes into target/classes, and links their
# resources with Debian's aapt into target/resources.ap_, with an R class for each library package.
# Robolectric finds that APK through target/test-classes/com/android/tools/test_config.properties.
set -euo pipefail
t=$PWD/target
rm -rf "$t/aar-x" "$t/gen"
mkdir -p "$t/classes" "$t/gen" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  package=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$package" = androidx.core ] || packages+=("$package")
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    # aapt v1 knows neither <id name=…/> nor the API 31 attribute android:lStar.
    [ -f "$d/res/values/values.xml" ] && sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' "$d/res/values/values.xml"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" -J "$t/gen" \
  --custom-package androidx.core --extra-packages "$(IFS=:; echo "${packages[*]}")" "${res[@]}"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$t/test-classes/com/android/tools/test_config.properties"
