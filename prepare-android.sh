#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs into target/classes, generates R with aapt,
# builds the stand-in native library and the stand-in server's TLS keystore, and tells Robolectric
# where the manifest and resources are.  $1 is the JDK's home.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/native $T/test-classes/com/android/tools src/main/assets
res=() pkgs=()
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/res.ap_ 2>&1 | grep -v 'nothing matches overlay file' || true
[ -s $T/res.ap_ ]
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native/cccp.c -o $T/native/libcccp.so
hosts=$(awk '{for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
[ -f $T/stub.jks ] || keytool -genkeypair -alias stub -keyalg RSA -validity 3650 -dname CN=stub -ext "SAN=$hosts" \
  -keystore $T/stub.jks -storepass changeit -keypass changeit
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/res.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.lorretec.fainotv
PROPS
