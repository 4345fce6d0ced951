#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): Maven puts no AAR on a class path, so this
# merges the unpacked AARs' classes into target/classes, links the app's resources with theirs
# through Debian's aapt into target/resources.ap_ (the APK Robolectric loads), writes the
# libraries' R classes and the Robolectric test_config.properties.
set -euo pipefail
FRAMEWORK="${1:-/usr/share/android-framework-res/framework-res.apk}"
T=target
mkdir -p "$T/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
res=(-S src/main/res) pkgs=()
for a in "$T"/aar-files/*.aar; do
  d="$T/aars/$(basename "$a" .aar)/"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$a" -d "$d"
  # Test-only AARs (androidx.test, compose ui-test) go on the test class path alone.
  case "$d" in */androidx.test*|*/androidx.compose.ui.ui-test*) out="$T/test-classes" ;; *) out="$T/classes" ;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # Debian's aapt knows no <id name=…/> shorthand (spell it as an item) nor android:lStar (API 31).
    find "$d/res" -name '*.xml' -path '*/values*' \
      -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -I "$FRAMEWORK" \
  -J "$T/generated-sources/aapt" --extra-packages "$extra" -F "$T/resources.ap_"
# The app's own R is committed with fixed ids: keep that one.
rm -f "$T/generated-sources/aapt/com/zalnolor/smartisan/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zalnolor.smartisan
PROPS
