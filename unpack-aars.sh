#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aar (META-INF kept, for the .kotlin_module
# files) and the R classes that they use, made by aapt from their resources, into target/aar-classes.
set -euo pipefail
cd target
rm -rf aar-res aar-classes aar-r && mkdir -p aar-res aar-classes aar-r
res=() packages=()
for aar in aar/*.aar; do
    dir=aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d aar-classes; fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
# This aapt wants <item type="id" name="x"/> for <id name="x"/> and knows no android:lStar (API 31).
find aar-res -path '*/res/*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
aapt package -m -J aar-r -M ../src/main/AndroidManifest.xml "${res[@]}" --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d aar-classes $(find aar-r -name '*.java')
