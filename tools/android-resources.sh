#!/usr/bin/env bash
# The Android Gradle plugin's part of the build, for Maven: puts each AAR's code on the class path,
# merges the app's resources with Capacitor's and the AARs' through Debian's aapt into the R classes
# and a resource APK, merges the assets, and tells Robolectric where all of these are.
# Usage: tools/android-resources.sh CAPACITOR_SRC_MAIN (run from the project's root by Maven).
set -euo pipefail
cap=$1
top=$(pwd)
t=$top/target
rm -rf "$t/aar/x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  d=$t/aar/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  if [ -f "$d/res/values/values.xml" ]; then
    # aapt1 reads neither <id name="x"/> nor API 31's android:lStar
    sed -i -e 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#' -e '/"android:lStar"/d' "$d/res/values/values.xml"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r "$cap"/assets/. src/main/assets/. "$t/assets/"
# The merged manifest of a debug build, as Gradle's debug variant makes it
sed 's#<application#<application android:debuggable="true"#' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$t/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  --extra-packages "$packages" -J "$t/generated-sources/r" -F "$t/resources.apk"
# androidx.core still reads the styleable index of the dropped android:lStar
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/\(int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static int ColorStateListItem_android_lStar=\2;/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$t/AndroidManifest.xml
android_merged_assets=$t/assets
android_resource_apk=$t/resources.apk
android_custom_package=com.fendator.capacitor
EOF
