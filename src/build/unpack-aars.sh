#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to <target>/aars: their classes go to
# target/classes (androidx.test's to target/test-classes, it is a test dependency), and one aapt
# run builds R for the app and for every AAR with resources, plus the resource apk that
# Robolectric loads through com/android/tools/test_config.properties.
set -euo pipefail
target=$1
r_dir=$2
base=$(cd "$(dirname "$0")/../.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r_dir"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir="$target/aar/$name"
	rm -rf "$dir"
	mkdir -p "$dir"
	unzip -q -o "$aar" -d "$dir"
	classes="$target/classes"
	case "$name" in androidx.test.*) classes="$target/test-classes" ;; esac
	if [ -f "$dir/classes.jar" ]; then
		unzip -q -o "$dir/classes.jar" -d "$classes"
	fi
	if [ -d "$dir/res" ]; then
		res_args+=(-S "$dir/res")
	fi
	# Only a library with resources of its own needs an R in its package.
	if [ -s "$dir/R.txt" ]; then
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" \
	-S "$base/src/main/res" "${res_args[@]}" \
	-I "$framework" \
	-J "$r_dir" \
	-F "$target/resources.ap_" \
	${extra:+--extra-packages "$extra"}
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
EOT
