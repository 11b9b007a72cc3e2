#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: their classes go on the class path of
# javac (target/classes) and of surefire (target/aar/test-classes), their resources go to aapt,
# which writes R for the app and for each library package, and the resources APK that Robolectric
# finds through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/aar/test-classes $T/generated-sources/r $T/generated-test-resources/aapt/com/android/tools

unpack() { # aar, classes destination
  local dir=$T/aar/x/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2" -x 'META-INF/*'
  done
  echo "$dir"
}

res=() packages=()
for aar in $T/aar/main/*.aar; do
  dir=$(unpack "$aar" $T/classes)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in $T/aar/test/*.aar; do unpack "$aar" $T/aar/test-classes > /dev/null; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.apk

cat > $T/generated-test-resources/aapt/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=com.lanvaren.gallery
EOF
