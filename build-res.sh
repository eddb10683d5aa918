#!/bin/sh
# Unpacks the AAR dependencies that Maven copied to target/aars (classes.jar into
# target/classes, res/ for aapt) and runs Debian's aapt, which makes R.java for
# com.e1c.mobile and for each AAR package, and the resource apk target/resources.ap_.
# Argument: the framework-res.apk that aapt links against.
set -e
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=""
pkgs=""
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -q -o "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d $T/classes -x 'META-INF/*'; fi
  done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I "$1" --extra-packages "${pkgs#:}" -F $T/resources.ap_
