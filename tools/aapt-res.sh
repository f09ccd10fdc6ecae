#!/usr/bin/env bash
# Resource + AAR step of a Maven-only Android build (no Gradle, no Android SDK).
# Usage: aapt-res.sh <basedir> <targetdir>      (run by exec-maven-plugin in generate-sources)
#  1. unzips the AARs that maven-dependency-plugin copied to <target>/aar-files/{main,test}
#     and puts their classes.jar (+ libs/*.jar) into <target>/classes (main) or <target>/test-classes (test)
#  2. rewrites the few aapt2-only constructs in AAR values so aapt v1 accepts them
#  3. links app + AAR resources with Debian's aapt v1 against the API-29 framework-res.apk into
#     <target>/tvserverandroid-res.ap_ (resources.arsc + compiled XML + binary manifest); res/values/public.xml pins ids
#  4. generates the library R classes (--extra-packages, non-final) into <target>/generated-sources/aapt and
#     moves aapt's own app R aside: the checked-in src/main/java/<pkg>/R.java is used, and checked against it
#  5. writes com/android/tools/test_config.properties (Robolectric's build-system API, binary resources)
set -euo pipefail
BASE=$(cd "$1" && pwd)
mkdir -p "$2"
T=$(cd "$2" && pwd)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
GEN=$T/generated-sources/aapt
APK=$T/tvserverandroid-res.ap_

rm -rf "$T/aar" "$GEN" "$T/aapt-app-R"
mkdir -p "$T/aar/main" "$T/aar/test" "$GEN" "$T/classes" "$T/test-classes" "$T/aapt-app-R"

manifest_pkg() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

# unzip_classes <aar-dir> <dest>
unzip_classes() {
  local d=$1 dest=$2 j
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -q -o "$j" -d "$dest"
  done
  rm -rf "$dest/META-INF/MANIFEST.MF" "$dest/module-info.class" "$dest/META-INF/versions"
}

# aapt2-only syntax that aapt v1 rejects, rewritten to the aapt v1 equivalent:
#  <id name="x"/>  -> <item type="id" name="x"/>                    (error: Found tag id where item is expected)
#  <attr format=".." name="android:x"/> in a styleable -> no format (error: Attribute "android:x" has already been defined)
sanitize_values() {
  local f
  for f in "$1"/values*/*.xml; do
    [ -f "$f" ] || continue
    sed -E -i \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
      "$f"
  done
}

# aapt v1 needs an id declared before it is referenced; aapt2 accepts forward references (@id/x before @+id/x).
# declare_ids <res-dir> <out-res-dir>: declares every @+id of <res-dir> not yet declared in its values/
declare_ids() {
  local res=$1 out=$2 ids declared missing i
  ids=$(grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$res" 2>/dev/null | sed 's#@+id/##' | sort -u || true)
  declared=$(cat "$res"/values/*.xml 2>/dev/null | grep -oE '<item[^>]+>' | grep 'type="id"' \
             | sed -nE 's/.*name="([^"]+)".*/\1/p' | sort -u || true)
  missing=$(comm -23 <(printf '%s\n' $ids) <(printf '%s\n' $declared) | grep . || true)
  [ -n "$missing" ] || return 0
  mkdir -p "$out/values"
  { echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
    for i in $missing; do echo "  <item type=\"id\" name=\"$i\"/>"; done
    echo '</resources>'; } > "$out/values/aapt1-ids.xml"
}

# 1+2: AARs
lib_res=()
pkgs=()
for scope in main test; do
  for aar in "$T/aar-files/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=$T/aar/$scope/$(basename "$aar" .aar)
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    if [ "$scope" = test ]; then unzip_classes "$d" "$T/test-classes"; continue; fi
    unzip_classes "$d" "$T/classes"
    pkg=$(manifest_pkg "$d/AndroidManifest.xml")
    [ -n "$pkg" ] && pkgs+=("$pkg")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      sanitize_values "$d/res"
      declare_ids "$d/res" "$d/res"
      lib_res+=(-S "$d/res")
    fi
  done
done

# 3: link. The left-most -S wins on a clash: app first (these libraries define no resource twice).
res_args=(-S "$APP_RES")
declare_ids "$APP_RES" "$T/aar/app-ids/res"
[ -d "$T/aar/app-ids/res" ] && res_args+=(-S "$T/aar/app-ids/res")
res_args+=("${lib_res[@]}")

app_pkg=$(manifest_pkg "$MANIFEST")
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$app_pkg" | sort -u | paste -sd: -)
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")

"$AAPT" package -f --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  -m -J "$GEN" --extra-packages "$extra" \
  -F "$APK"

# 4: keep aapt's app R out of the compile path, and check the checked-in R against it
mv "$GEN/${app_pkg//.//}/R.java" "$T/aapt-app-R/R.java"
r_ids() {  # prints type/name=0x... for every hex int field of an R.java
  awk '/class [A-Za-z_]+ *\{/ { match($0, /class [A-Za-z_]+/); c = substr($0, RSTART + 6, RLENGTH - 6) }
       /static int [A-Za-z0-9_]+ *= *0x[0-9a-fA-F]+/ {
         match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
         match($0, /0x[0-9a-fA-F]+/); print c "/" n "=" tolower(substr($0, RSTART, RLENGTH)) }' "$1" | sort
}
# only the names the app defines are compared: R.java names that no resource defines stay undefined
aapt_ids=$(r_ids "$T/aapt-app-R/R.java")
bad=$(comm -23 <(r_ids "$BASE/src/main/java/${app_pkg//.//}/R.java" | grep -F -f <(sed 's/=.*/=/' <<<"$aapt_ids")) <(echo "$aapt_ids"))
if [ -n "$bad" ]; then
  echo "aapt-res.sh: checked-in R.java disagrees with the linked resources (pin them in res/values/public.xml):" >&2
  for b in $bad; do echo "  R.java has $b, aapt: $(grep -E "^${b%%=*}=" <(r_ids "$T/aapt-app-R/R.java") || echo 'not defined')" >&2; done
  exit 1
fi

# 5: Robolectric build-system API -> binary resources from our .ap_
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF
echo "aapt-res.sh: $(( ${#res_args[@]} / 2 )) res dirs, $(echo "$extra" | tr ':' '\n' | wc -l) library R classes -> $APK"
