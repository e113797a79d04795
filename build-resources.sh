#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AARs that Maven copied to the build folder ($1),
# runs Debian's aapt for R and the resources apk, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
rm -rf "$T/aar" "$T/assets"
mkdir -p "$T/aar" "$T/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=()
unpack() { # $1: folder of AARs, $2: where their classes go
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    if [ "$2" = "$T/classes" ]; then
      [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ] && res+=(-S "$d/res")
      [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    fi
  done
}
unpack "$T/aars" "$T/classes"
unpack "$T/test-aars" "$T/test-classes"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.apk" \
  --extra-packages android.support.v7.appcompat:pl.droidsonroids.gif
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=mobile.mancharter.charterflight
PROPS
