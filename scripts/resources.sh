#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): puts the classes of each unpacked AAR on the
# class path, runs Debian's aapt over the app's and the AARs' resources to make R and the resource
# apk, and tells Robolectric where they are.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar-files/*.aar; do
    name="$(basename "$file" .aar)"
    aar="$target/aars/$name/"
    rm -rf "$aar" && mkdir -p "$aar" && unzip -qo "$file" -d "$aar"
    dest="$target/classes"
    # the AARs that come with Robolectric go on the test class path only
    test_only=false
    case "$name" in monitor|espresso-idling-resource) test_only=true; dest="$target/test-aar-classes";; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    $test_only && continue
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
    fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# the first commit holds its own Manifest class
rm -f "$target/generated-sources/r/com/valrirel/pysandroid/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.valrirel.pysandroid
PROPS
