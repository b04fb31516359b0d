#!/usr/bin/env bash
# usage: android-res.sh main|test <target dir> <framework-res.apk>
set -euo pipefail
mode=$1; T=$2; FW=$3; B=$(cd "$(dirname "$0")/.." && pwd)
if [ "$mode" = test ]; then
  # AARs only on the test class path (androidx.test:monitor, espresso-idling-resource): classes -> target/test-classes
  mkdir -p "$T/test-classes"
  for f in "$T"/aar/all/*.aar; do
    [ -e "$T/aar/main/$(basename "$f")" ] && continue
    unzip -qo "$f" classes.jar -d "$T/aar/tmp" && unzip -qo "$T/aar/tmp/classes.jar" -d "$T/test-classes" -x 'META-INF/*'
  done
  exit 0
fi
X="$T/aar/x"; G="$T/generated-sources/r"; rm -rf "$X" "$G"; mkdir -p "$X" "$G" "$T/classes"
sargs=(-S "$B/src/main/res"); pkgs=()
for f in "$T"/aar/main/*.aar; do
  d="$X/$(basename "$f" .aar)"; unzip -qo "$f" -d "$d"
  # library classes -> target/classes (on compile, test and surefire class paths)
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*'; done
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    # aapt 1 rejects <id name="x"/> ("Found tag id where item is expected"): rewrite as <item type="id" .../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id (name="[^"]*")[[:space:]]*/>#<item type="id" \1/>#g; s#<id (name="[^"]*")[[:space:]]*>[[:space:]]*</id>#<item type="id" \1/>#g' {} +
    sargs+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's aapt (API 29) has no "microphone" foreground service type: it gets the manifest without it
sed 's/android:foregroundServiceType="[^"]*"//' "$B/src/main/AndroidManifest.xml" > "$X/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors \
  -M "$X/AndroidManifest.xml" "${sargs[@]}" -A "$B/src/main/assets" \
  -I "$FW" --extra-packages "$extra" -m -J "$G" -F "$T/resources.ap_"
echo "aapt: R for it.brasario.app + $extra"
