#!/usr/bin/env bash
# Called by Maven (generate-sources) with the build folder: unzips each AAR's classes into it,
# makes R.java for the app and each library with aapt, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
out=$(realpath -m "$1")
mkdir -p "$out/classes" "$out/aar" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res=() packages=()
for aar in "$out"/aars/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$out/classes" -x 'META-INF/*'
        done
    fi
    # support-compat's attributes clash with androidx.core's: its classes only.
    case "$aar" in */support-compat-*) continue ;; esac
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$out/generated-sources/r" -F "$out/app.ap_" --extra-packages "$extra"
# The app keeps its own com.elrelix.Manifest (permission names); aapt's would clash with it.
rm -f "$out/generated-sources/r/com/elrelix/Manifest.java"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_resource_apk=$out/app.ap_
android_custom_package=com.elrelix
EOF
