#!/usr/bin/env bash
# Maven's generate-sources, given target/: unpacks the AARs, has aapt make R and the resource apk.
set -euo pipefail
target=$1
res_args=() packages=()
for aar in "$target"/aar/*/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar) out=$target/classes
    [[ $aar == */aar/test/* ]] && out=$target/test-classes
    rm -rf "$dir" && mkdir -p "$dir" "$out" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$out"
        unzip -qo "$dir/classes.jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || true
    fi
    if [ "$out" = "$target/classes" ] && [ -d "$dir/res" ]; then
        # aapt v1 rejects <id name=.../> in values: write it as an item of type id.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
    --custom-package com.ellenia.romeoBurger --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
printf '%s\n' "android_resource_apk=$target/resources.ap_" "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
    "android_custom_package=com.ellenia.romeoBurger" > "$target/test-classes/com/android/tools/test_config.properties"
