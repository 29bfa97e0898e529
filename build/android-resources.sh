#!/usr/bin/env bash
# Build step that Maven runs (antrun, generate-sources), after maven-dependency-plugin has copied
# the AAR libraries to target/aars/<scope>: unpacks them, puts their classes on the compile and
# test class paths, and compiles the app's and the libraries' resources with Debian's aapt into
# target/resources.ap_ (R for the app, com.sanityaudio.premium and every library), which
# Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
U=$T/aar-unpacked
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/tmp"

# $1: scope folder under target/aars, $2: where its classes go
unpack() {
  for aar in "$T/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    local d=$U/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && continue
    rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -d "$2" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 2>/dev/null
    done
    # aapt 1 does not know the <id> tag, nor format= on android: attributes inside a styleable.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's/<id name=/<item type="id" name=/g; s#</id>#</item>#g' \
        -e 's/(<attr name="android:[^"]*")[^>]*format="[^"]*"/\1/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
    touch "$d/.done"
  done
}
unpack compile "$T/classes"
unpack runtime "$T/classes"
unpack test "$T/test-classes"

res_dirs=(src/main/res)
packages=com.sanityaudio.premium
for d in "$U"/*/; do
  [ -d "$d/res" ] && res_dirs+=("$d/res")
  [ -s "$d/R.txt" ] || continue # no resources, so no R class to generate
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
done

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=sanity.freeaudiobooks
EOF

stamp=$T/resources.ap_
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$U" -newer "$stamp" | head -1)" ]; then
  exit 0
fi

# aapt 1 rejects an @id/ reference that comes before its @+id/: declare every id up front.
ids=$T/generated-res/values
mkdir -p "$ids"
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_]+' --include='*.xml' --exclude-dir='values*' "${res_dirs[@]}" | sort -u \
    | sed 's#@+id/\(.*\)#<item type="id" name="\1"/>#'
  echo '</resources>'
} > "$ids/generated_ids.xml"

assets=$T/assets
rm -rf "$assets" && mkdir -p "$assets"
for d in "$U"/*/assets; do
  [ -d "$d" ] && cp -r "$d"/. "$assets"/
done

rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
s_args=()
for d in "${res_dirs[@]}"; do s_args+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  "${s_args[@]}" -S "$T/generated-res" -A "$assets" -J "$T/generated-sources/r" \
  --extra-packages "$packages" -F "$stamp"
