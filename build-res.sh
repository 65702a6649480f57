#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs in target/aar, puts their classes into
# target/classes, and builds R and target/app.apk (the resources Robolectric loads) with aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
rm -rf aarx r && mkdir -p aarx classes r
res=() pkgs=()
for a in aar/*.aar; do
    d=aarx/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d classes
    [ -d "$d/res" ] || continue
    # aapt v1 takes no <id name="…"/> shorthand.
    { grep -rlZ '<id ' "$d/res" || true; } | xargs -0r sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d classes $(find r -name '*.java')
