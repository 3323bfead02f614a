#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX AARs that Maven copied into
# target/aar (their classes into the class path, their res/ for aapt), makes R and the resource
# package with Debian's aapt, and writes the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf target/aar/unpacked target/generated-sources/r
mkdir -p target/aar/unpacked target/classes target/test-classes/com/android/tools target/generated-sources/r
res=(-S src/main/res)
for kind in main test; do
    out=$top/target/classes
    [ "$kind" = test ] && out=$top/target/test-classes
    for aar in target/aar/$kind/*.aar; do
        [ -e "$aar" ] || continue
        dir=$top/target/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$top/$aar")
        [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar")
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
    done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
    -I "$framework" --extra-packages androidx.appcompat.resources:androidx.appcompat:androidx.core \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/resources.ap_
android_custom_package=es.fentenia.rpgchars_lib
PROPS
