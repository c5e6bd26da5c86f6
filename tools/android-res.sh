#!/bin/sh
# Unpack AAR dependencies, put their classes into target/classes, and run aapt (v1)
# to generate R.java (app + every library package) and target/resources.ap_.
# usage: android-res.sh <basedir> <file with ':'-separated list of .aar paths, dependents first>
set -eu
B=$1; T=$B/target; LIST=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
RES=""; PKGS=""
for aar in $(tr ':' ' ' < "$LIST"); do
  d="$T/aar/$(basename "$aar" .aar)"
  mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    # aapt2-only syntax that aapt1 rejects: <id name=../> and android: attrs re-declared with a format
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g' \
      -e 's/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' {} +
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    # a package whose R.java is committed in src/main/java keeps its own R
    if [ ! -f "$B/src/main/java/$(echo "$pkg" | tr . /)/R.java" ]; then PKGS="$PKGS${PKGS:+:}$pkg"; fi
  fi
done
# the ui code names the R of the package BuildConfig.APPLICATION_ID holds
APP_ID=$(sed -n 's/.*APPLICATION_ID = "\([^"]*\)".*/\1/p' "$B/src/main/java/com/lanvobex/milk_debug/BuildConfig.java")
PKGS="$PKGS${PKGS:+:}$APP_ID"
# androidx.test's monitor (test scope) carries Kotlin 1.9 module metadata that kotlinc 1.7 cannot read
rm -f "$T"/classes/META-INF/*androidx_test-monitor*.kotlin_module
ASSETS=""; [ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $RES $ASSETS \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" --extra-packages "$PKGS" \
  -F "$T/resources.ap_"
