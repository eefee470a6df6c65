#!/bin/bash
# Links the app's resources (src/main/res) with the res/ of every unpacked AAR, using Debian's aapt.
# Unpacks each AAR's classes into target/classes. Writes R.java for the app and every library package, the resources .ap_ that Robolectric reads,
# and com/android/tools/test_config.properties pointing Robolectric at them.
set -euo pipefail
BASE=$1
TARGET=$2
FW=/usr/share/android-framework-res/framework-res.apk
AARS=$TARGET/aars
RES=$TARGET/aar-res
GEN=$TARGET/generated-sources/r
CONF=$TARGET/test-config/com/android/tools
MANIFEST=$BASE/src/main/AndroidManifest.xml
# nothing to link again when no resource has changed since the last run
if [ -f "$TARGET/app.ap_" ] && [ -d "$GEN" ] && [ -z "$(find "$BASE/src/main/res" "$BASE/src/main/assets" "$MANIFEST" "$0" -newer "$TARGET/app.ap_" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$RES" "$GEN"
mkdir -p "$RES" "$GEN" "$CONF" "$TARGET/classes"

args=(-S "$BASE/src/main/res")
packages=()
for file in "$AARS"/*.aar; do
  name=$(basename "$file" .aar)
  aar=$AARS/$name
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    # the library's classes (and any jars it bundles) go where the compiler and the tests find them
    for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$TARGET/classes" && jar xf "$jar" && rm -rf META-INF/MANIFEST.MF); fi
    done
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$RES/$name"
    # aapt v1 reads none of these forms: rewrite them on the copies
    find "$RES/$name" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    find "$RES/$name" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    args+=(-S "$RES/$name")
    packages+=("$pkg")
  fi
done
assets=()
if [ -d "$BASE/src/main/assets" ]; then assets=(-A "$BASE/src/main/assets"); fi

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FW" "${args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$GEN" -F "$TARGET/app.ap_"

cat > "$CONF/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$TARGET/app.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=web.id.isipulsa.appkita
PROPS
