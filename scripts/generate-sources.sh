#!/bin/bash
# Unpacks the AAR dependencies onto the class path, links the resources with aapt (making R for
# the app, the kits and every AAR's package; the AARs' assets go into the resource package too)
# and compiles the chat protocol schema.
set -e
out=${1:-target}
cd "$(dirname "$0")/.."
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/exploded"
res_args=()
packages=com.ralmevan.geclassifiedkit:com.ralmevan.geappkit:com.ralmevan.ads
for aar in "$out"/aar/*.aar; do
  [ -e "$aar" ] || continue
  dir="$out/exploded/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && res_args+=(-A "$dir/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out/generated-sources/r" \
  --extra-packages "$packages" -F "$out/resources.ap_"
# The chat protocol's schema, compiled with the protoc that matches protobuf-java's version.
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  mkdir -p "$out/generated-sources/proto"
  protoc --proto_path=src/main/proto --java_out="$out/generated-sources/proto" src/main/proto/*.proto
fi
