#!/usr/bin/env bash
# The build's Android step, run by Maven before kotlinc: unpacks the AARs that Maven copied into
# target/aar, packages the plug-in's manifest and resources with every AAR's resources through
# Debian's aapt (v1, API 29 framework) into target/resources.apk, compiles the R classes, and tells
# Robolectric where the APK is.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

# stale unpacked AARs make aapt fail, so each run starts afresh
rm -rf "$out/aar-unpacked" "$out/aar-classes" "$out/r-src"
mkdir -p "$out/aar-unpacked" "$out/aar-classes" "$out/r-src" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$out"/aar/*/*.aar; do
    lib=$out/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$lib"
    (cd "$lib" && jar xf "$aar")
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$out/aar-classes" && jar xf "$jar"); fi
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)")
    if [ -d "$lib/res" ]; then
        # aapt v1 knows neither the <id name=""/> shorthand nor android:lStar (API 31)
        find "$lib/res" -name '*.xml' -path '*/values*' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res_args+=(-S "$lib/res")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$top/src/main/res" "${res_args[@]}" -J "$out/r-src" -F "$out/resources.apk" \
    --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d "$out/aar-classes" $(find "$out/r-src" -name R.java)

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.apk
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=cyrivia.plugin.app
EOF
