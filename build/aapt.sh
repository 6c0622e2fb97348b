#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path and links all resources with Debian's aapt.
set -euo pipefail
t=$(realpath -m "${1:-target}")
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  mkdir -p $out
  for f in $t/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=$t/aar/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*' || [ $? = 11 ]; }
  done
done
res=(); pkgs=()
for d in $t/aar/*/; do
  [ -f "$d/classes.jar" ] && [[ "$d" == *androidx.test* ]] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p $t/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ ${extra:+--extra-packages $extra}
mkdir -p $t/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.raltalix.digivents > $t/test-classes/com/android/tools/test_config.properties
