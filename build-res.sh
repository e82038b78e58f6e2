#!/usr/bin/env bash
# Android build step, run by maven-antrun-plugin in generate-sources:
# build-res.sh FRAMEWORK_RES_APK AAR...
# Unpacks each AAR into a folder of its own, adds its classes to target/classes, rewrites the
# three things Debian's aapt v1 rejects in their res, then runs aapt: R.java, the resource apk
# and the test_config.properties that Robolectric reads.
set -e
cd "$(dirname "$0")"
framework=$1
shift
rm -rf target/aar
mkdir -p target/aar target/classes target/generated-sources/r target/test-classes/com/android/tools
res=()
for aar in "$@"; do
    dir=target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done
find target/aar -path '*/res/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' -e 's/(<attr name="android:[A-Za-z]+") format="[^"]*"/\1/g' {} +
find target/aar -path '*/res/layout*/*.xml' -exec sed -i -E 's/"@id\//"@+id\//g' {} +
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -J target/generated-sources/r -F target/app.ap_ \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.drawerlayout:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.preference:androidx.recyclerview:androidx.savedstate:androidx.transition:androidx.viewpager2:com.google.android.material
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/app.ap_
android_custom_package=com.draroro.embeddedwebview
EOF
