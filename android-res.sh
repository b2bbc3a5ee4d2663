#!/bin/bash
# Android resource step, run by Maven (exec-maven-plugin, phase generate-sources) from the project directory.
#  1. unpacks each AAR that maven-dependency-plugin copied to target/aar/ and puts its classes.jar
#     (and libs/*.jar) into target/classes, so they are on the compile and test class paths;
#  2. rewrites the aapt2-only constructs in the libraries' res/ that Debian's aapt (v1, API 29) rejects
#     (--max-res-version 29 below skips their -v30+ resource directories);
#  3. runs aapt: R.java for the app and for every library that has resources (all with the same ids),
#     and the compiled resource package target/resources.ap_ (resources.arsc, binary XML, assets);
#  4. writes Robolectric's com/android/tools/test_config.properties onto the test class path.
set -euo pipefail
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # Debian package android-framework-res
APP_PACKAGE=org.galtarel.atctrans
NO_R=androidx.cardview     # libraries whose R class the app provides itself (src/main/java/androidx/cardview/R.java)
EXTRA_R=androidx.loader   # libraries without resources whose R the code reads (androidx.loader.R.id.title)
T=$PWD/target A=$PWD/target/aar

for aar in "$A"/*.aar; do
  d=${aar%.aar}
  [ -d "$d" ] && continue
  rm -rf "$d.tmp"; unzip -q "$aar" -d "$d.tmp"
  for jar in "$d.tmp"/classes.jar "$d.tmp"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$T/classes"
  done
  values=$(find "$d.tmp/res" -path '*/res/values*' -name '*.xml' 2>/dev/null || true)
  if [ -n "$values" ]; then
    if grep -q '<macro ' $values; then      # aapt2 <macro>: inline every @macro/x reference, drop the definitions
      sed -n 's#^ *<macro name="\([^"]*\)">\([^<]*\)</macro> *$#s|@macro/\1\\([<"]\\)|\2\\1|g#p' $values > "$d.tmp/macros.sed"
      grep -rl '@macro/' "$d.tmp/res" | xargs -r sed -i -f "$d.tmp/macros.sed"
      sed -i '/^ *<macro name=/d' $values
    fi
    sed -i -E -e 's#<id name=#<item type="id" name=#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
      -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' $values
    find "$d.tmp/res" -name '*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  mv "$d.tmp" "$d"
done

# aapt: app resources first (they win), then every library's; one R per package that has resources.
S=() P=()
for d in "$A"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue     # only libraries that have resources
  S+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ " $NO_R " == *" $p "* ]] || P+=("$p")
done
P+=($EXTRA_R)
ASSETS=(); [ ! -d src/main/assets ] || ASSETS=(-A src/main/assets)
out=$T/resources.ap_
if [ ! -f "$out" ] || [ -n "$(find src/main/AndroidManifest.xml src/main/res "${ASSETS[@]:1}" "$A" -newer "$out" | head -1)" ]; then
  rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
  aapt package -f -m --auto-add-overlay --max-res-version 29 \
    -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${S[@]}" "${ASSETS[@]}" \
    --extra-packages "$(IFS=:; echo "${P[*]}")" -J "$T/generated-sources/r" -F "$out.tmp" \
    > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }
  mv "$out.tmp" "$out"
fi

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out
android_custom_package=$APP_PACKAGE
PROPS
