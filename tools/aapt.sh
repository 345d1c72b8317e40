#!/usr/bin/env bash
# Run by Maven (generate-sources), with the build directory as its argument, after the AARs were
# copied into aar/main and aar/test. Unpacks them, puts each AAR's classes on the class path (main
# ones into classes/, test ones into test-classes/), makes R for the app and every AAR package, and
# packages the resources with Debian's aapt for Robolectric, which finds them through
# test_config.properties.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res=(-S "$base/src/main/res")
packages=()
for kind in main test; do
  out=classes; [ "$kind" = test ] && out=test-classes
  for aar in "$target/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir "$dir" && (cd "$dir" && jar xf "$aar")
    [ -f "$dir/classes.jar" ] && (cd "$target/$out" && jar xf "$dir/classes.jar")
    [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.brarono.steambroadcast
EOF
