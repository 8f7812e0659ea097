#!/usr/bin/env bash
# Build step (generate-sources): puts the support AARs' classes on the class path (target/classes, a copy
# in target/support-classes;
# androidx.test's into target/test-aar-classes for the tests), makes R.java for the app and the AARs
# with Debian's aapt, packs res and assets into target/resources.ap_ and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
mkdir -p $t/aars $t/classes $t/support-classes $t/test-classes/com/android/tools $t/test-aar-classes $t/generated-sources/r
res=(-S src/main/res)
pkgs=()
for a in $t/aar-files/*.aar; do
  d=$t/aars/$(basename "$a" .aar)/
  [ -d "$d" ] || unzip -qo "$a" -d "$d"

  out=$t/support-classes
  case "$d" in */androidx.test.*/) out=$t/test-aar-classes;; esac
  for j in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$out"
  done
  if [ "$out" = $t/support-classes ] && [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  fi
done
cp -r $t/support-classes/. $t/classes/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/resources.ap_
top=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_resource_apk=$top/$t/resources.ap_
android_custom_package=com.PriraRex.MRSong
P
