#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars,
# compiles their res with the app's through Debian's aapt into the R classes and a resource
# package, puts the AARs' classes on the class paths, and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
packages=()
for aar in "$t"/aars/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/$name
  unzip -qo "$aar" -d "$dir"
  # Main AARs go with the app's classes; the ones only tests bring (androidx.test) with the tests'.
  out=$t/test-classes
  [ -f "$t/aars/main/$name.aar" ] && out=$t/classes
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # This aapt and framework are older than the AARs: plain <id> tags and android:lStar are rewritten.
    values=$dir/res/values/values.xml
    [ -f "$values" ] && sed -i -E 's#<id name="([^"]+)"/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' "$values"
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.belrorio.tournamentmanager
CONFIG
