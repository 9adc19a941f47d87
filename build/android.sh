#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to $1/aar and links the app's
# resources with Debian's aapt: R classes for the app and each library, and the resource
# apk that Robolectric reads. $1: target folder, $2: framework-res.apk.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar/unpacked"

unpack() { # aar, folder its classes go to
    local dir="$target/aar/unpacked/$(basename "$1" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -qo "$1" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
    fi
    echo "$dir"
}

res=() packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ]; then
        # Android 10's aapt reads neither <id name=".."/> nor the API 31 attribute lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e 's/ android:lStar="[^"]*"//g' -e '/name="android:lStar"/d' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -e "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes" > /dev/null
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    ${extra:+--extra-packages "$extra"} -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/app.ap_"
