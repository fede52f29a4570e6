#!/usr/bin/env bash
# Android build step: unpacks the AARs Maven fetched (classes onto the class path, res for aapt),
# then has aapt build the resource APK Robolectric loads and every R.java.
set -euo pipefail
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes" "$out/generated-sources/r"
res=(-S src/main/res)
packages=()
for kind in main test; do
  dest=$out/classes; [ "$kind" = test ] && dest=$out/test-classes
  for aar in "$out"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$out/aar/$kind/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
      [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$dest"
    fi
    if [ "$kind" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res+=(-S "$dir/res"); fi
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
r=$out/generated-sources/r/com/calvavik/R.java
before=$( { md5sum < "$r"; } 2>/dev/null || true)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$fw" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
# javac copies R's ids into each class: when they change, the app's classes must all be compiled again
[ "$before" = "$(md5sum < "$r")" ] || rm -rf "$out/classes/com/calvavik" "$out/test-classes/com/calvavik"
