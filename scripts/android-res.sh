#!/usr/bin/env bash
# Run by Maven before compiling: unpacks the AARs in target/aar, puts their classes in target/classes,
# and runs Debian's aapt once for the resources apk that Robolectric reads and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar-unpacked" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/assets" "$t/generated-sources/r"
res=(-S src/main/res -S "$cap/res")
for aar in "$t"/aar/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then (cd "$t/classes" && jar xf "$dir/classes.jar"); fi
  if [ -d "$dir/res" ]; then
    # aapt v1 reads no <id name="x"/> in values, only <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)/<item type="id" name=\1/g' {} +
    res+=(-S "$dir/res")
  fi
done
rm -rf "$t/classes/META-INF"
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A "$t/assets" \
  -I "$t/android-all-14.jar" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --extra-packages com.getcapacitor.android:androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# The committed src/main/java/it/cymeria/iris/R.java stays the app's only R class.
rm "$t/generated-sources/r/it/cymeria/iris/R.java"
# The key of the tests' local HTTPS server, which the tests' JVM also trusts (see pom.xml).
[ -f "$t/localhost.p12" ] || keytool -genkeypair -keyalg RSA -alias localhost -dname CN=localhost \
  -ext san=dns:localhost,ip:127.0.0.1 -keystore "$t/localhost.p12" -storepass changeit
