#!/bin/bash
# Build step (run by Maven in generate-sources, or by hand): unpacks the AARs that
# target/aars holds, patches their resources for Debian's aapt 10, links every
# resource into target/resources.ap_ with the app's and each library's R
# (target/generated-sources/r), gathers the AARs' classes into target/aar-classes,
# points Robolectric at the resource table and builds the native stand-in libkeys.so.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/aar" "$T/aar-classes" "$T/generated-sources/r" "$T/assets" "$T/native" "$T/test-classes/com/android/tools"
if [ "$1" != "--res-only" ]; then
  for f in "$T"/aars/*.aar; do
    n=$(basename "$f" .aar)
    [ -d "$T/aar/$n" ] && continue
    mkdir -p "$T/aar/$n" && unzip -qo "$f" -d "$T/aar/$n"
    [ -f "$T/aar/$n/classes.jar" ] && unzip -qo "$T/aar/$n/classes.jar" -d "$T/aar-classes" -x 'META-INF/*.MF'
    for j in "$T/aar/$n"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/aar-classes" -x 'META-INF/*.MF'; done
    if [ -d "$T/aar/$n/res" ]; then
      find "$T/aar/$n/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e '/<attr[^>]*name="android:/ s/ format="[^"]*"//' \
        -e 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    [ -d "$T/aar/$n/assets" ] && cp -r "$T/aar/$n/assets/." "$T/assets/"
  done
fi
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
S=(-S src/main/res)
P=()
for d in "$T"/aar/*/; do
  [ -d "$d/res" ] && S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != mob.exchange.tech.conn ] && P+=("$p")
done
EXTRA=$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
rm -rf "$T/r-new"; mkdir -p "$T/r-new"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${S[@]}" -A "$T/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/r-new" \
  --custom-package mob.exchange.tech.conn --extra-packages "$EXTRA" -F "$T/resources.ap_"
rm -rf "$T/generated-sources/r"; mv "$T/r-new" "$T/generated-sources/r"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_custom_package=mob.exchange.tech.conn
PROPS
if [ "$1" != "--res-only" ] && [ -f stubs/native/keys.c ]; then
  JH=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
  gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/keys.c -o "$T/native/libkeys.so"
fi
