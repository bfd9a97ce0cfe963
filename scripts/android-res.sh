#!/usr/bin/env bash
# Stands in for AGP's resource pipeline (from shared/BUILD-RECIPE.md; R.navigation added). Run by exec-maven-plugin in generate-sources, after
# maven-dependency-plugin copied every AAR to target/aar-files/main (compile/runtime scope)
# and target/aar-files/test (test scope).
#   0. unzips them to target/aars/<artifact>/ and target/test-aars/<artifact>/;
#   1. puts each AAR's classes.jar (and libs/*.jar) on the class path by unzipping it into
#      target/classes (test AARs: target/test-classes);
#   2. rewrites library resources that only aapt2 accepts into aapt 1 syntax, and drops resource
#      folders qualified for an API level above the framework's;
#   3. links app + library resources with aapt into target/android/resources.ap_ and writes
#      R.java for the app and a small R.java for every library package to target/generated-sources/r;
#   4. writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
# Usage: android-res.sh <basedir> <build-dir> <app-package> [<framework .apk, or a folder with its
#        resources.arsc and AndroidManifest.xml> <its API level>]
#   default framework: Debian's /usr/share/android-framework-res/framework-res.apk, API 29
set -euo pipefail
BASE=$1; OUT=$2; PKG=$3
FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_API=${5:-29}
AAPT=${AAPT:-aapt}
if ! command -v "$AAPT" >/dev/null; then
  echo "android-res.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
[ -e "$FRAMEWORK" ] || { echo "android-res.sh: no framework resources at $FRAMEWORK" >&2; exit 1; }
AARS=$OUT/aars; TEST_AARS=$OUT/test-aars
ANDROID=$OUT/android; RGEN=$OUT/generated-sources/r
CONFIG_DIR=$OUT/test-classes/com/android/tools
rm -rf "$ANDROID" "$RGEN" "$AARS" "$TEST_AARS"
mkdir -p "$ANDROID" "$RGEN" "$OUT/classes" "$CONFIG_DIR" "$AARS" "$TEST_AARS"

if [ -d "$FRAMEWORK" ]; then   # e.g. resources.arsc + AndroidManifest.xml from org.robolectric:android-all:13-*
  # aapt cannot open the android-all jar itself (a zip64 file) nor read API 34+ tables: zip the two files
  "${JAVA_HOME:+$JAVA_HOME/bin/}jar" --create --no-manifest --no-compress \
    --file "$ANDROID/framework-res.apk" -C "$FRAMEWORK" resources.arsc -C "$FRAMEWORK" AndroidManifest.xml
  FRAMEWORK=$ANDROID/framework-res.apk
fi

for f in "$OUT"/aar-files/main/*.aar; do if [ -f "$f" ]; then unzip -qo "$f" -d "$AARS/$(basename "$f" .aar)"; fi; done
for f in "$OUT"/aar-files/test/*.aar; do if [ -f "$f" ]; then unzip -qo "$f" -d "$TEST_AARS/$(basename "$f" .aar)"; fi; done

unpack_classes() { # <aar-root> <dest>
  local aar jar
  for aar in "$1"/*/; do
    for jar in "${aar}classes.jar" "${aar}"libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"   # keep META-INF/*.kotlin_module: kotlinc needs them for top-level functions
}
unpack_classes "$AARS" "$OUT/classes"
unpack_classes "$TEST_AARS" "$OUT/test-classes"

# resources for a newer API than the framework reference attributes it lacks (android:lStar, ...)
find "$AARS" -mindepth 3 -maxdepth 3 -type d -path '*/res/*' | while read -r d; do
  if [[ $d =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > FRAMEWORK_API )); then rm -rf "$d"; fi
done

# aapt2-era syntax that aapt 1 rejects: <id name=".."/>, a format on a redeclared android: attribute,
# a fraction in <dimen>
find "$AARS" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<id name="([^"]*)">[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%p?)</dimen>#<item format="fraction" name="\1" type="dimen">\2</item>#g' {} +

# aapt2 <macro> (material 1.7+): inline every @macro/name, then drop the definitions
macros=$(cat "$AARS"/*/res/values/*.xml | grep -oE '<macro name="[^"]+">[^<]*</macro>' || true)
if [ -n "$macros" ]; then
  printf '%s\n' "$macros" | sed -E -e 's#[&|\\]#\\&#g' \
    -e 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1\\b|\2|g#' > "$ANDROID/macros.sed"
  echo 's#<macro name="[^"]*">[^<]*</macro>##g' >> "$ANDROID/macros.sed"
  grep -rlE '@macro/|<macro ' "$AARS"/*/res | xargs -r sed -i -f "$ANDROID/macros.sed"
fi

# aapt 1 compiles XML attributes in order: a forward reference "@id/x" fails where aapt2 allows it
find "$AARS" -path '*/res/*/*.xml' ! -path '*/res/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +

res_args=(-S "$BASE/src/main/res")   # the first -S wins over later ones
lib_packages=()
for aar in $(ls -d "$AARS"/*/ | sort); do
  if [ -d "${aar}res" ] && [ -n "$(ls -A "${aar}res")" ]; then res_args+=(-S "${aar}res"); fi
  if [ -s "${aar}R.txt" ]; then
    lib_packages+=("$(tr '\n' ' ' < "${aar}AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  fi
done
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${res_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$RGEN" \
  --output-text-symbols "$ANDROID" \
  -F "$ANDROID/resources.ap_"

# Library R classes (androidx.appcompat.R, com.google.android.material.R, ...): aapt's --extra-packages
# would copy the whole 40k-line R into each package. Instead each library R$<type> extends the app's
# R$<type>: a getstatic on androidx/appcompat/R$attr resolves to the inherited field (JVM field lookup
# searches superclasses), so ids match the linked table by construction.
APP_R=$RGEN/${PKG//.//}/R.java
sed -i -E 's/public static final class ([a-z_]+) \{/public static class \1 {/' "$APP_R"
# aapt 1 rejects res/navigation: the graphs live in res/xml, and R.navigation names them by their xml ids
navs=$(grep -l "<navigation" "$BASE"/src/main/res/xml/*.xml 2>/dev/null | xargs -r -n1 basename | sed 's/\.xml$//')
if [ -n "$navs" ]; then
  sed -i '$d' "$APP_R"
  { echo "    public static class navigation {"
    for n in $navs; do echo "        public static final int $n = xml.$n;"; done
    echo "    }"; echo "}"; } >> "$APP_R"
fi
types=$(awk '{print $2}' "$ANDROID/R.txt" | sort -u)
for p in $(printf '%s\n' "${lib_packages[@]}" | sort -u); do
  [ "$p" = "$PKG" ] && continue
  dir=$RGEN/${p//.//}; mkdir -p "$dir"
  {
    echo "package $p;"
    echo "/** Generated by android-res.sh: ids come from $PKG.R. */"
    echo "public final class R {"
    echo "  private R() {}"
    for t in $types; do echo "  public static class $t extends $PKG.R.$t { }"; done
    echo "}"
  } > "$dir/R.java"
done

cat > "$CONFIG_DIR/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$ANDROID/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-res.sh: linked $(( ${#res_args[@]} / 2 )) res dirs against API $FRAMEWORK_API framework, R for $PKG + ${#lib_packages[@]} library packages"
