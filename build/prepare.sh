#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the
# class path, links the app's and the libraries' resources with Debian's aapt into R classes and a
# resource package, and tells Robolectric where they are.
set -e
base="$1"; out="$2"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/aars/x"
unpack() { # $1 = folder of AARs, $2 = where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        [ "$1" != "$out/aars/main" ] && [ -e "$out/aars/main/$(basename "$aar")" ] && continue
        name=$(basename "$aar" .aar); dir="$out/aars/x/$name"
        if [ ! -e "$dir/.done" ]; then
            rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
            [ -e "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
            for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unzip -q -o "$j" -d "$2"; done
            touch "$dir/.done"
        fi
        echo "$dir"
    done
}
main=$(unpack "$out/aars/main" "$out/classes")
unpack "$out/aars/test" "$out/test-classes" > /dev/null
args=(); pkgs=()
[ -d "$base/src/main/res" ] && args+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")
for dir in $main; do
    [ -d "$dir/res" ] && args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && args+=(-A "$dir/assets")
    p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
    "${args[@]}" --extra-packages "$extra" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.ixririx.ioicommunity
PROPS
