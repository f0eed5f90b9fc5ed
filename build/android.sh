#!/usr/bin/env bash
# Build step run by Maven (generate-sources): copies the sources that are in the build,
# makes the R classes and the resource table with Debian's aapt from src/main/res and the
# AARs' res, and puts the AARs' classes on the classpath (target/classes).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. the sources in the build: src/main/java less build/excluded.txt
rm -rf "$T/app-src"; mkdir -p "$T/app-src" stubs
(cd src/main/java && find . -type f | sed 's|^\./||' | sort) > "$T/all-sources.txt"
grep -v '^\s*#' build/excluded.txt | sed '/^\s*$/d' | sort > "$T/excluded.sorted" || true
comm -23 "$T/all-sources.txt" "$T/excluded.sorted" > "$T/included-sources.txt"
(cd src/main/java && tr '\n' '\0' < "../../../$T/included-sources.txt" | xargs -0 cp --parents -t "../../../$T/app-src")

# 2. the AARs' res, rewritten so that aapt v1 reads them
rm -rf "$T/aar-res" "$T/aars"; mkdir -p "$T/aar-res" "$T/aars" "$T/classes" "$T/test-classes"
for f in "$T"/aar-files/*.aar; do unzip -qo "$f" -d "$T/aars/$(basename "$f" .aar)"; done
RES_ARGS=(-S src/main/res)
PKGS=(com.syvano.core com.syvano.purchases com.syvano.consentmodule com.syvano.common.ads com.syvano.ads app.popup app.remoteconfig com.syvano.utils)
for aar in "$T"/aars/*/; do
  name=$(basename "$aar")
  dest="$T/classes"
  [ "$name" = monitor ] && dest="$T/test-classes"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  # Kotlin finds a library's top-level functions (e.g. core-ktx's toColorInt) through its module file
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null || true
  for j in "$aar"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; done
  [ "$name" = monitor ] && continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    cp -r "$aar/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find "$T/aar-res/$name" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES_ARGS+=(-S "$T/aar-res/$name")
  fi
done

# 3. R classes and the resource table
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml \
  "${RES_ARGS[@]}" -I "$FRAMEWORK" --extra-packages "$EXTRA" -F "$T/resources.ap_"

# 4. Robolectric finds the app's resources through this file
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.syvano.hypervpn
PROPS
