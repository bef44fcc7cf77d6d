#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that copy-dependencies put in target/aar,
# puts their classes in target/classes, and links src/main/res with theirs through Debian's aapt into
# target/res.apk, the resource package Robolectric loads, compiling the AARs' R classes beside.
set -eu
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar-x target/r && mkdir -p target/aar-x target/r target/classes
res=() pkgs=()
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d target/classes
  [ -d "$d/res" ] || continue
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# aapt1 reads neither aapt2's <id name=…/> nor attributes newer than Android 10.
find target/aar-x -path '*/res/*' -name '*.xml' -exec sed -i -E \
  -e 's/<id name=/<item type="id" name=/g' -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
find target/aar-x -path '*/values-v31/*' -exec perl -0pi -e 's/<item name="android:windowSplashScreen.*?<\/item>//gs' {} +
sed -E 's/ android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > target/AndroidManifest.xml
aapt package -f --auto-add-overlay -M target/AndroidManifest.xml -I "$fw" -S src/main/res "${res[@]}" \
  -F target/res.apk -m -J target/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm target/r/org/selnerel/app/R.java
javac -nowarn -d target/classes $(find target/r -name R.java)
