#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class path, links the
# app's and the AARs' resources with Debian's aapt, compiles the R classes and tells Robolectric
# where the manifest and the resource APK are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # unpack <deps dir> <classes dir>
  mkdir -p "$2"
  for f in "$1"/*; do
    name=$(basename "$f"); dir=$T/aar/${name%.*}
    [ -f "$dir.done" ] && continue
    rm -rf "$dir"; mkdir -p "$dir"
    if [[ $f == *.aar ]]; then
      unzip -qqo "$f" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2"
      done
      if [ -d "$dir/res" ]; then # Debian's aapt is API 29: no <id> elements, no lStar
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; /android:lStar/d' {} +
      fi
    else
      unzip -qqo "$f" -d "$2"
    fi
    touch "$dir.done"
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions" "$2"/META-INF/*.SF "$2"/META-INF/*.RSA
}
unpack $T/deps/main $T/classes
unpack $T/deps/test $T/test-classes

args=(-S src/main/res); pkgs=()
for dir in $T/aar/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf $T/r && mkdir -p $T/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${args[@]}" \
  -I "$FRAMEWORK" -J $T/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.apk
javac -nowarn -d $T/classes $(find $T/r -name R.java)

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.example.safeboard
EOF
