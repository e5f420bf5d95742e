#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR and apklib dependencies copied to target/aar-deps,
# puts the AARs' classes into target/classes, links src/main/res, src/main/assets and the libraries' res with aapt
# into R classes and target/resources.ap_, and writes the full class path to target/classpath.txt.
set -e
T=target
rm -rf $T/aar $T/generated-sources/r $T/generated-sources/vpi
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/generated-sources/vpi/com/viewpagerindicator
res=(-S src/main/res)
pkgs=()
cp=$(cat $T/classpath-jars.txt)
for f in $T/aar-deps/*; do
  d=$T/aar/$(basename "${f%.*}")
  unzip -qqo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qqo "$d/classes.jar" -d $T/classes
    cp="$cp:$PWD/$d/classes.jar"
  fi
  if [[ $f == *.apklib ]]; then
    cp "$d"/src/com/viewpagerindicator/{CirclePageIndicator,PageIndicator}.java $T/generated-sources/vpi/com/viewpagerindicator/
  fi
  if [ -n "$(find "$d/res" -type f 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    [[ " ${pkgs[*]} " == *" $p "* ]] || pkgs+=("$p")
  fi
done
echo "$cp" > $T/classpath.txt
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" "${assets[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
