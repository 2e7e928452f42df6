#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar, puts their classes into target/classes, and makes R for the app and for every
# library with Debian's aapt, along with the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -q "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d target/classes; fi
  # support-compat 28 is there for its classes; its attrs clash with androidx.core's.
  [[ $dir == */support-compat-* || ! -d $dir/res ]] && continue
  # aapt v1 reads neither <id name="x"/> nor the API 31 attr android:lStar.
  find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
  res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J target/generated-sources/r -F target/resources.ap_
