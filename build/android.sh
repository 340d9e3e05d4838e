#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun in generate-sources):
# unzips the AARs, runs Debian's aapt over the app's and the AARs' resources (R sources and the resource
# package Robolectric loads), writes Robolectric's test config, then compiles the Kotlin sources with the
# forked kotlinc (kotlinx.android.synthetic needs the kotlin-android-extensions plugin).
set -euo pipefail
cd "$(dirname "$0")/.."
B="$BUILD_DIR"
ROOT="$PWD"
mkdir -p "$B/aar" "$B/classes" "$B/test-aar-classes" "$B/generated-sources/r" "$B/merged-assets" \
         "$B/generated-test-resources/com/android/tools"

# 1. AARs: classes onto the main (or, for Robolectric's androidx.test, the test) class path; res and assets kept.
res_args=() packages=()
for aar in "$B"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$B/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    case "$name" in androidx.test*) out="$B/test-aar-classes" ;; *) out="$B/classes" ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && { unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    touch "$dir"
  fi
  case "$name" in androidx.test*) continue ;; esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$B/merged-assets/"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$B/merged-assets/"

# 2. Resources: R for the app and for each AAR's package, and the resource package.
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A "$B/merged-assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --custom-package com.meldatra.house --extra-packages "$extra" \
  -J "$B/generated-sources/r" -F "$B/resources.ap_"

cat > "$B/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$B/merged-assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.meldatra.house
PROPS

# 3. Kotlin: kotlinc 1.7 can't read android-all 15's kotlin_module files, so it gets a copy without them.
android_all=$(tr ':' '\n' <<<"$COMPILE_CP" | grep '/android-all-' | head -1)
stripped="$B/android-all-kotlinc.jar"
if [ ! -f "$stripped" ] || [ "$android_all" -nt "$stripped" ]; then
  cp "$android_all" "$stripped"
  zip -q -d "$stripped" 'META-INF/*.kotlin_module' >/dev/null || true
fi
cp_kotlin=$(tr ':' '\n' <<<"$COMPILE_CP" | grep -v '/android-all-' | paste -sd: -):$stripped
plugin=$(tr ':' '\n' <<<"$PLUGIN_CP" | grep '/kotlin-android-extensions-[0-9]' | head -1)
if [ -n "$(find "$B/build-src" -name '*.kt' -print -quit)" ]; then
  rm -rf "$B/kotlin-classes"
  set +e
  java -Xmx2g -cp "$PLUGIN_CP" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler \
    -d "$B/kotlin-classes" -cp "$cp_kotlin" -jvm-target 1.8 -no-stdlib -no-reflect -nowarn \
    -Xplugin="$plugin" -Xnullability-annotations=@android.annotation:ignore \
    -P "plugin:org.jetbrains.kotlin.android:package=com.meldatra.house,plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
    "$B/build-src" "$B/generated-sources/r" > "$B/kotlinc.log" 2>&1
  rc=$?
  cat "$B/kotlinc.log" >&2
  set -e
  if [ $rc -ne 0 ] && [ "${KOTLIN_LENIENT:-}" != 1 ]; then exit $rc; fi
  [ -d "$B/kotlin-classes" ] && cp -r "$B/kotlin-classes/." "$B/classes/"
fi
exit 0
