#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): puts the classes of the AARs that
# maven-dependency-plugin copied to target/aars onto the class path (target/classes), links the
# app's resources with Debian's aapt into the resource table Robolectric loads, writes the R classes
# of the libraries that need them, and points Robolectric at all of it.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$PWD
t=$root/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/test-classes/com/android/tools"
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$t/aar/$name"
  (cd "$t/aar/$name" && jar xf "$aar")
  if [ -f "$t/aar/$name/classes.jar" ]; then
    (cd "$t/classes" && jar xf "$t/aar/$name/classes.jar")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages androidx.work:androidx.startup \
  -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$t/aar/work-runtime/res" -S "$t/aar/startup-runtime/res" \
  -I "$framework" -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
# The app keeps its own R.java; only the library R classes are compiled from aapt's output.
rm -rf "$t/generated-sources/aapt/com"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.sydetro.sydetro_app
PROPS
