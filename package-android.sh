#!/usr/bin/env bash
# Joins the Android parts for Maven: unpacks each AAR that Maven copied to target/aar, puts its
# classes beside the app's in target/classes, and packages every resource and asset into
# target/app.apk with Debian's aapt, writing R for Capacitor and each AAR (the app's R is R.java).
set -e
cd "$(dirname "$0")/target"
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf aars assets generated-sources/aapt
mkdir -p aars assets classes generated-sources/aapt
cp -r ../src/main/assets/. $cap/assets/. assets
res="-S ../src/main/res -S $cap/res"
packages=
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
    packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # Debian's aapt reads <item type="id"/>, not <id/>.
        find "$dir/res" -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res="$res -S $dir/res"
    fi
done
aapt package -f -m -M ../src/main/AndroidManifest.xml $res --auto-add-overlay -A assets \
    -I /usr/share/android-framework-res/framework-res.apk -F app.apk -J generated-sources/aapt \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
