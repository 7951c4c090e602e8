#!/usr/bin/env bash
# Run by pom.xml: unpacks the AARs that Maven copied to target/aars, puts their classes into
# target/classes, and makes R (the app's and every AAR's) and the binary resources with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar target/generated-sources/r
mkdir -p target/aar target/classes target/generated-sources/r
res=(-S src/main/res)
packages=()
for aar in target/aars/*.aar; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
    fi
    package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$package")
    # the androidx AARs' resources clash with the support library's copies of the same attributes
    if [ -d "$dir/res" ] && [[ "$package" != androidx.* ]]; then
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --non-constant-id --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
    -J target/generated-sources/r -F target/resources.ap_
