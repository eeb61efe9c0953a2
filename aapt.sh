#!/usr/bin/env bash
# Does the resource part of an Android build for Maven: unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes) and links the app's, the
# stand-ins' and the AARs' resources with aapt into R classes (target/generated-sources/r) and the
# resource APK that Robolectric loads (target/resources.ap_).
set -euo pipefail
root=$(cd "$(dirname "$0")" && pwd)
cd "$root/target"
rm -rf aar generated-sources/r && mkdir -p aar generated-sources/r classes
res=()
pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  python3 -m zipfile -e "$f" "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -e "$j" ]; then python3 -m zipfile -e "$j" classes; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt 10 reads none of these aapt2 forms: rewrite them in the unpacked copies.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*"[[:space:]]+(name="android:)/<attr \1/g' {} +
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    res+=(-S "$d/res")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra:de.blinkt.openvpn" \
  -M "$root/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" -S "$root/stubs/res" "${res[@]}" -A "$root/src/main/assets" \
  -J generated-sources/r -F resources.ap_
