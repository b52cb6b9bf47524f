#!/usr/bin/env bash
# Build step run by Maven at generate-sources (see pom.xml): Maven resolves the AARs but puts none
# on a class path. This unpacks their classes (main AARs into target/classes, test-only ones into
# target/test-classes) and compiles the app's and the AARs' resources with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and R classes for every AAR package.
set -euo pipefail
cd "$(dirname "$0")/target"
mkdir -p classes test-classes aar/x generated-sources/r aapt
res=(-S ../src/main/res)
packages=()
for aar in aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar/x/$name
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    out=test-classes
    [ -f "aar/main/$name.aar" ] && out=classes
    unzip -q -o "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ]; then
        # Debian's aapt 1 (API 29) reads neither <id name=".."/> nor android:lStar (API 31).
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"/>##g' {} +
        res+=(-S "$dir/res")
    fi
    [ -s "$dir/R.txt" ] && packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
# aapt 1 cannot encode foregroundServiceType="health"; Robolectric reads the real manifest.
sed 's/ android:foregroundServiceType="health"//' ../src/main/AndroidManifest.xml > aapt/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M aapt/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -F resources.ap_
