#!/usr/bin/env bash
# Build step for the Android parts that Maven can't do itself (see README):
# unpacks the AARs that Maven copied to <build folder>/aar (and test-aar), puts their classes on the
# class path, and runs Debian's aapt to make the R classes and the resource apk that Robolectric reads.
set -euo pipefail
framework=$1
out=$2
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"

unpack() { # $1 = folder of AAR folders, $2 = classes folder
  for dir in "$1"/*/; do
    [ -f "$dir/.unpacked" ] && continue
    (cd "$dir" && unzip -qo ./*.aar)
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$2"
    done
    touch "$dir/.unpacked"
  done
}
unpack "$out/aar" "$out/classes"
[ -d "$out/test-aar" ] && unpack "$out/test-aar" "$out/test-classes"

# the app's own res first (first match wins), then each AAR's
res=(-S src/main/res)
packages=vallelin.sdk:com.quavaren.newmedialibrary:com.talvetix.twittershare
for dir in "$out"/aar/*/; do
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  packages="$packages:$package"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$out/generated-sources/r" --extra-packages "$packages" -F "$out/resources.ap_"

base=$(pwd)
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.quavaren.wallaby
PROPS
