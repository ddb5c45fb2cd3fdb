#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, res/ for aapt) and has Debian's
# aapt generate R and the resources apk that Robolectric loads. Called by the build with target/.
set -e
T=$1; src=$(dirname "$0")/src/main
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for a in "$T"/aar/*.aar; do
    n=$(basename "$a" .aar); d="$T/aar-x/$n"
    [ -d "$d" ] || unzip -qo "$a" -d "$d"
    to="$T/classes"; case $n in androidx.test.*) to="$T/test-classes";; esac
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$to"
done
x="$T/aar-x/com.android.support"
aapt package -f -m --auto-add-overlay -M "$src/AndroidManifest.xml" -S "$src/res" \
    -S "$x.support-compat/res" -S "$x.recyclerview-v7/res" -S "$x.coordinatorlayout/res" \
    --extra-packages android.support.compat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/resources.apk"
