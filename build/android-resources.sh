#!/usr/bin/env bash
# Called by the pom (antrun, generate-sources) with the build directory as its argument.
# Unpacks the AARs that dependency:copy fetched, puts their classes on the class paths (main AARs
# into target/classes, test AARs into target/test-classes), then makes the R classes and
# target/resources.ap_ (manifest, resources and assets, which Robolectric reads) with Debian's aapt.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
unpacked=$target/aars/unpacked
rm -rf "$unpacked"

for kind in main test; do
    classes=$target/classes
    if [ "$kind" = test ]; then classes=$target/test-classes; fi
    mkdir -p "$classes"
    for aar in "$target/aars/$kind"/*.aar; do
        dir=$unpacked/$kind/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'; fi
        done
    done
done

# aapt1 reads neither <id name="x"/> nor android:lStar (framework-res.apk is API 29).
find "$unpacked/main" -path '*/res/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' \
    -e '/<attr name="android:lStar"\/>/d' {} +

# One R class for the app and one for each library whose R.txt is not empty.
resources=(-S "$base/src/main/res")
packages=()
for dir in "$unpacked"/main/*; do
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -0 wav -0 otf \
    -M "$base/src/main/AndroidManifest.xml" "${resources[@]}" -A "$base/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
