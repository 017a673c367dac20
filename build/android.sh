#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root: unpacks the AARs that Maven copied into
# target/aars and target/test-aars, compiles the app's res/ with theirs through Debian's aapt
# (R for the app and every library package), and writes the config Robolectric reads.
set -euo pipefail
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

packages=()
res_first=()
res_rest=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qq -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qq -o "$dir/classes.jar" -d "$T/classes"
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d "$T/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] || continue
  # aapt v1 rejects a few forms these AARs use: <id name=".."/> in values, a format on android:
  # attrs, and @id/x in a layout before any @+id/x.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
  find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
  case "$name" in
    material-*) res_first=(-S "$dir/res" "${res_first[@]}") ;;
    appcompat-1*) res_first+=(-S "$dir/res") ;;
    *) res_rest+=(-S "$dir/res") ;;
  esac
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  -S src/main/res -A src/main/assets "${res_first[@]}" "${res_rest[@]}" \
  --extra-packages "$extra"

# Robolectric's test AARs: Maven leaves their classes off the class path.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  dir="$T/aar/test-$(basename "$aar" .aar)"
  unzip -qq -o "$aar" classes.jar -d "$dir"
  unzip -qq -o "$dir/classes.jar" -d "$T/test-classes"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.image.securelocker
EOF
