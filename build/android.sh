#!/bin/sh
# Android part of the Maven build: unpacks the AARs that dependency:copy-dependencies put in
# target/aars into the class output, makes R (app and libraries) and the resource APK with aapt,
# and writes the config that tells Robolectric where they are.
set -e
target=$1
android_jar=$2
base=$(cd "$(dirname "$0")/.." && pwd)
classes=$target/classes
work=$target/aar-unpacked
mkdir -p "$classes" "$work" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
res_args=""
packages=""
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    # Debian's aapt predates the <id> tag of newer libraries; write it in the older <item> form.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec \
      sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
  fi
done
assets=""
[ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res_args $assets \
  -I "$android_jar" --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.zalnolio.olympiatracking
PROPS
