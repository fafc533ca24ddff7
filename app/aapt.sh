#!/bin/bash
# Makes R.java for the app (jp.co.evvario.jrepoint, also read as app.R) and every AAR's package, and the
# resource APK that Robolectric loads (with the assets).
set -e
cd "$(dirname "$0")"
out=${1:-$PWD/target}
aars=../android-libs/target/aar
args=(); pkgs=(app)
for d in $aars/*/; do
  [ -d $d/res ] && args+=(-S $d/res)
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); [ -n "$p" ] && pkgs+=($p)
done
mkdir -p $out/generated-sources/r $out/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -A ../src/main/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages $(IFS=:; echo "${pkgs[*]}") \
  -J $out/generated-sources/r -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$out/resources.ap_
android_merged_manifest=$(cd ..; pwd)/src/main/AndroidManifest.xml
android_custom_package=jp.co.evvario.jrepoint
EOT
