#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt2, as the pom's generate-sources step: there is no
# Android SDK here. Unpacks the AARs that Maven copied to target/aars (and target/test-aars), puts
# their classes on the class path, links every resource against framework-res.apk with the ids of
# the two committed R classes pinned, and writes the R classes of the library packages.
set -euo pipefail
t=target
gen=$t/generated-sources/r
rm -rf $t/res "$gen"
mkdir -p $t/res $gen $t/classes $t/test-classes

unpack() { # $1: folder of AARs, $2: where their classes go; test AARs that main has are skipped
  for aar in "$1"/*.aar; do
    if [ "$1" != $t/aars ] && [ -e "$t/aars/$(basename "$aar")" ]; then continue; fi
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2"; fi
  done
}
unpack $t/aars $t/classes
unpack $t/test-aars $t/test-classes

# The committed R classes name the ids that must hold: every int outside styleable, as
# "click.payrun.app:TYPE/NAME = 0x7f......", with style names turned back from _ to dots.
awk '/ class /{ type = $5 } type != "styleable" && /public static int /{
       name = $4; if (type == "style") gsub("_", ".", name)
       printf "click.payrun.app:%s/%s = 0x%08x\n", type, name, $6 }' \
  src/main/java/click/payrun/app/R.java src/main/java/androidx/fragment/R.java | sort -u > $t/res/ids.txt

libs=() packages=()
for dir in $t/aars/*/; do
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    zip=$t/res/$(basename "$dir").zip
    aapt2 compile --dir "$dir/res" -o "$zip"
    libs+=(-R "$zip")
  fi
done
aapt2 compile --dir src/main/res -o $t/res/app.zip
aapt2 link -o $t/payrun.apk -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml --auto-add-overlay --stable-ids $t/res/ids.txt \
  --java $gen --extra-packages "$(IFS=:; echo "${packages[*]}")" "${libs[@]}" -R $t/res/app.zip
# The committed R classes stay as they are.
rm $gen/click/payrun/app/R.java $gen/androidx/fragment/R.java
