#!/usr/bin/env bash
# Makes R (for the app and for the support libraries whose aars carry resources) and the resource
# package with Debian's aapt, as an Android build would merge them.
# usage: tools/aapt.sh <folder of aars> <folder for R.java> <resource package to write>
set -euo pipefail
aars=$1 gen=$2 out=$3
work=$(realpath -m "$(dirname "$out")")/aar-res
res=(-S src/main/res) pkgs=()
for a in "$aars"/com.android.support*.aar; do
  jar tf "$a" | grep -q '^res/.*\.xml$' || continue
  d=$work/$(basename "$a" .aar) A=$(realpath "$a")
  mkdir -p "$d" && (cd "$d" && unzip -qo "$A" 'res/*' AndroidManifest.xml)
  res+=(-S "$d/res") pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} -J "$gen" \
  -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out"
