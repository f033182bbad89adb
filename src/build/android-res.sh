#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Input: target/aars.txt, the ':'-separated
# list of every AAR in the build (compile+test scope), from dependency:build-classpath.
# 1. unzips each into target/aar/NNN-name/, its classes.jar + libs/*.jar into target/classes
#    (on both the compile and the test class path);
# 2. runs Debian's aapt once over app res + all AAR res (app first, then AARs in dependency
#    order; later ones are overlays): R.java for the app package and for every library package
#    that has resources, and target/app.ap_ (resources.arsc, compiled res, binary manifest, assets).
#    AndroidX AARs (Firebase's) keep their R classes but not their res/: their support-library
#    twins define the same names, and aapt refuses the duplicate attributes;
# 3. writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk   # aapt cannot read android-all: link against this
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install -y aapt android-framework-res" >&2; exit 1; }
T=$PWD/target; A=$T/aar; GEN=$T/generated-sources/android
pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -1; }
rm -rf "$A" "$GEN"; mkdir -p "$A" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
res=(-S src/main/res); assets=(); pkgs=(); i=100
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
IFS=: read -ra aars < "$T/aars.txt" || true   # file has no trailing newline
for f in "${aars[@]}"; do
  d=$A/$((i++))-$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && [[ "$f" != */androidx/* ]]; then res+=(-S "$d/res"); fi
  if [ -n "$(ls -A "$d/assets" 2>/dev/null)" ]; then assets+=(-A "$d/assets"); fi
  if [ -s "$d/R.txt" ] || [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then pkgs+=("$(pkg "$d/AndroidManifest.xml")"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I $FW -J "$GEN" -F "$T/app.ap_" ${extra:+--extra-packages "$extra"}
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$(pkg src/main/AndroidManifest.xml)
P
