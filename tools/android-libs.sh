#!/usr/bin/env bash
# Build step run by Maven (generate-sources): Maven puts no AAR on a class path and links no Android
# resources. This unpacks the AARs that copy-dependencies left in target/aar (main) and target/aar-test
# (tests), puts their classes into target/classes and target/test-classes, and has Debian's aapt link
# the app's resources with theirs into the R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$1"
framework_res="$2"
res_args=()
packages=()
for kind in aar:classes aar-test:test-classes; do
  dir="target/${kind%%:*}" classes="target/${kind##*:}"
  mkdir -p "$classes"
  for aar in "$dir"/*.aar; do
    [ -e "$aar" ] || continue
    out="${aar%.aar}"
    rm -rf "$out" && mkdir -p "$out" && unzip -qo "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$out/res" ] && [ -s "$out/R.txt" ]; then
      res_args+=(-S "$out/res")
      packages+=("$(grep -o 'package="[^"]*"' "$out/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
  done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$framework_res" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
