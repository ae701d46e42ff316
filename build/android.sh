#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by maven-antrun-plugin in `initialize`:
# jetifies Mosby, repackages the Android Extensions compiler plugin for the plain compiler,
# unpacks the AARs into the class folders and links the resources with aapt into R.
# $1: the antrun plugin class path (jetifier, jarjar, kotlin-android-extensions).
set -euo pipefail
cp="$1"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/tools $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
jar_of() { tr ':' '\n' <<<"$cp" | grep "/$1-[0-9][^/]*\.jar$" | head -1; }

# Android Extensions is published for the embeddable compiler; kotlin-maven-plugin runs the plain one.
if [ ! -f $T/tools/android-extensions.jar ]; then
    echo 'rule org.jetbrains.kotlin.com.intellij.** com.intellij.@1' > $T/tools/jarjar-rules.txt
    java -cp "$cp" org.pantsbuild.jarjar.Main process $T/tools/jarjar-rules.txt \
        "$(jar_of kotlin-android-extensions)" $T/tools/android-extensions.jar
fi

# Mosby 3 is built on the support library: convert it to AndroidX as Android builds do.
mosby=()
for a in $T/aars/{mvp,presentermanager,utils-fragment}-3.1.1.aar; do
    [ -f "$T/tools/$(basename "$a")" ] || mosby+=("$a" "$T/tools/$(basename "$a")")
done
[ ${#mosby[@]} -eq 0 ] || java -cp "$cp" build/Jetify.java "${mosby[@]}"

# Unpack each AAR once: classes and libs into the class folder, res kept for aapt.
unpack() { # aar, class folder
    local d=$T/aar/$(basename "$1" .aar)
    [ -f "$d/.done" ] && return 0
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d "$2"
    done
    # Android 10's aapt rejects the <id name="x"/> shorthand.
    [ -d "$d/res" ] && { grep -rlZ '<id name=' "$d/res" || true; } | xargs -0r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g'
    touch "$d/.done"
}
for a in $T/aars/*.aar; do
    case "$(basename "$a")" in mvp-3.1.1.aar|presentermanager-3.1.1.aar|utils-fragment-3.1.1.aar) a=$T/tools/$(basename "$a");; esac
    unpack "$a" $T/classes
done
for a in $T/test-aars/*.aar; do unpack "$a" $T/test-classes; done

# Link the app's resources over the libraries' into R for the app and every library package.
res=(-S src/main/res); pkgs=uz.sapphire.playerlive
for d in $T/aar/*/; do
    case "$d" in */monitor-*|*/espresso-*) continue;; esac
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
python3 build/merge-manifest.py src/main/AndroidManifest.xml $T/AndroidManifest.xml \
    $(ls $T/aar/*/AndroidManifest.xml | grep -v -e /monitor- -e /espresso-)
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M $T/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK \
    -J $T/generated-sources/r --custom-package sapphire.player --extra-packages "$pkgs" -F $T/resources.ap_

# Robolectric reads the manifest and the linked resources from here.
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=sapphire.player
PROPS
