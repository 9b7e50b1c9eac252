#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to target/aars (and
# target/test-aars) and puts their classes on the class path, then links the app's resources and theirs with
# Debian's aapt: target/resources.ap_ for Robolectric, and the R classes of the library packages.
set -euo pipefail
t=$PWD/target
res=(-S src/main/res)
packages=()
rm -rf "$t/aar"
for aar in "$t"/aars/*.aar "$t"/test-aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    classes=$t/classes
    [[ $aar == "$t"/test-aars/* ]] && classes=$t/test-classes
    mkdir -p "$dir" "$classes"
    (cd "$dir" && jar xf "$aar")
    for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$lib" ]; then (cd "$classes" && jar xf "$lib" && rm -f META-INF/MANIFEST.MF); fi
    done
    if [ -d "$dir/res" ] && [ "$classes" = "$t/classes" ]; then
        # Debian's aapt (Android 10) knows neither <id name=".."/> nor the framework attr lStar (API 31).
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' \
            -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
            -e 's/android:lStar/android_lStar/g' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F "$t/resources.ap_" \
    -J "$t/generated-sources/aapt" --custom-package "${packages[0]}" --extra-packages "$extra"
cat > "$t"/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.calbevex.beepsbyelectrolips
PROPS
