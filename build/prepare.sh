#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root: unpacks the AARs and jars that
# dependency:copy put in target/lib, compiles the resources with aapt, tells Robolectric where they
# are, and lays out a fresh copy of the device stand-in.
set -euo pipefail
shopt -s nullglob
t=$PWD/target
rm -rf "$t/device" && cp -r stubs/device "$t/device"

# Library classes go where javac/kotlinc and surefire already look: main into classes, test into test-classes.
if [ ! "$t/aar/done" -nt pom.xml ]; then
  rm -rf "$t/aar"
  for kind in main test; do
    out=$t/classes; [ $kind = test ] && out=$t/test-classes
    mkdir -p "$out"
    for f in "$t/lib/$kind"/*; do
      d=$t/aar/$kind/$(basename "${f%.*}")
      case $f in
        *.jar) jars=("$f") ;;
        *.aar) mkdir -p "$d" && unzip -qo "$f" -d "$d"
               jars=("$d"/classes.jar "$d"/libs/*.jar) ;;
      esac
      for j in "${jars[@]}"; do unzip -qo "$j" -d "$out"; done
    done
    # A module-info would make kotlinc take the merged folder for a named module.
    find "$out" -name module-info.class -delete
  done
  # aapt (API 29) knows neither android:lStar (API 31) nor aapt2's <id name=.../> form.
  find "$t/aar/main" -path '*/res/*' -name '*.xml' -exec sed -i -E \
    -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//g' \
    -e 's/<id name="([^"]*)"\/>/<item type="id" name="\1"\/>/g' {} +
  touch "$t/aar/done"
fi

libs=() pkgs=()
for d in "$t"/aar/main/*; do
  [ -d "$d/res" ] && libs+=(-S "$d/res")
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
gen=$t/generated-sources/r
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${libs[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$gen" -F "$t/resources.ap_"

# The committed R.java is the one compiled; aapt's copy must give the same ids (res/values/public.xml).
ids() { grep -oE '[A-Za-z_]+ ?= ?0x[0-9a-f]+' "$1" | tr -d ' ' | sort; }
missing=$(comm -23 <(ids src/main/java/com/lorrorio/mkm/R.java) <(ids "$gen/com/lorrorio/mkm/R.java"))
[ -z "$missing" ] || { echo "R.java ids differ from aapt's: $missing" >&2; exit 1; }
rm "$gen/com/lorrorio/mkm/R.java"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.lorrorio.mkm
EOF
