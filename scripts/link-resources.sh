#!/usr/bin/env bash
# Makes what the Android tools would: unpacks the support libraries' AARs (their classes go to the
# class paths), links the app's and appcompat's resources with Debian's aapt into R.java and a
# resource apk, and writes the test_config.properties through which Robolectric finds them.
# Called by Maven (generate-sources) with the project's base directory.
set -e
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

packages=()
res=()
for aar in "$target"/aar/*.aar; do
	dir="${aar%.aar}"
	rm -rf "$dir"
	unzip -qo "$aar" -d "$dir"
	unzip -qo "$dir/classes.jar" -d "$target/classes"
	for jar in "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
	done
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
	[ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
done
for aar in "$target"/test-aar/*.aar; do
	unzip -qo -p "$aar" classes.jar > "${aar%.aar}.jar"
	unzip -qo "${aar%.aar}.jar" -d "$target/test-classes"
done

aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" -I "$framework" \
	-S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" \
	-J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.evrevia.limodemand
PROPS
