#!/usr/bin/env bash
# Unpacks the Android libraries (AARs) that Maven copied to target/aars and target/aars-test,
# puts their classes on the class path (target/classes, target/test-classes), compiles the app's
# and the libraries' resources with Debian's aapt into target/resources.ap_ with R classes for the
# library packages, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/aapt"

res_args=() packages=()
for aar in "$T"/aars-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    classes="$T/test-classes"
    [ -f "$T/aars/$name.aar" ] && classes="$T/classes"
    # unzip exits 11 where a jar has no META-INF to leave out
    if [ -f "$dir/classes.jar" ]; then unzip -qq -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]; fi
    [ -d "$dir/res" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # aapt v1 refuses <id name=".."/>, format= on android: attrs and forward @id references.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    if [ -f "$dir/R.txt" ]; then
        mkdir -p "$dir/res/values"
        { echo '<resources>'
          awk '$2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" }' "$dir/R.txt"
          echo '</resources>'; } > "$dir/res/values/aar_ids.xml"
    fi
    res_args+=(-S "$dir/res")
    # The checked-in androidx/fragment/R.java stays, so aapt writes no R for that package.
    [ "$package" != androidx.fragment ] && packages+=("$package")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I "$FRAMEWORK" --extra-packages "$extra" \
    -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
# The app's own R.java is checked in, with its ids pinned by res/values/public.xml.
rm -f "$T/generated-sources/aapt/de/dallatix/mobilepark/ocr/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=de.dallatix.mobilepark.ocr
PROPS
