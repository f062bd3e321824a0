#!/usr/bin/env bash
# Runs Debian's aapt on the app's res/ and the AARs' res/: R.java for the app and each AAR package,
# and the resource APK, manifest and assets that Robolectric reads (com/android/tools/test_config.properties).
# The AARs' classes.jar go to target/classes (target/test-classes for test AARs) so that javac and the tests see them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf $T/aar-res $T/aar-unpacked $T/generated-sources/r && mkdir -p $T/aar-res $T/generated-sources/r $T/classes $T/test-classes
res_args=() pkgs=()
for aar in $T/aars/*.aar $T/test-aars/*.aar; do
  [ -f "$aar" ] || continue
  case "$aar" in $T/test-aars/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  dir=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  [ -f "$dir/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    name=$(basename "$dir")
    cp -r "$dir/res" "$T/aar-res/$name"
    # aapt 1 reads no <id name=""/>, no <macro> and no format on android: attrs; framework-res (API 29) has no android:lStar
    find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar" ?/>##g' -e 's# android:lStar="[^"]*"##g' {} +
    macros=$(sed -n -E 's#.*<macro name="([^"]*)">([^<]*)</macro>.*#s|@macro/\1"|\2"|g;s|@macro/\1<|\2<|g#p' "$T/aar-res/$name/values/values.xml" 2>/dev/null || true)
    if [ -n "$macros" ]; then
      find "$T/aar-res/$name" -name '*.xml' -exec sed -i -E -e "$macros" -e '/<macro name=/d' {} +
    fi
    res_args+=(-S "$T/aar-res/$name")
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FW" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# androidx.core reads the styleable index of android:lStar, dropped above: point it at the library's own lStar
find $T/generated-sources/r -name R.java -exec sed -i -E "s#^( *)public static final int ColorStateListItem_lStar = ([0-9]+);#&\n\1public static final int ColorStateListItem_android_lStar = \2;#" {} +
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.norreria.iAlert
PROPS
