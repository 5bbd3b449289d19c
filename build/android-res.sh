#!/usr/bin/env bash
# Android resources and AARs for a plain Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. unpacks every AAR that Maven resolved (lists written by dependency:build-classpath, in
#     Maven's resolution order) into target/aar/<group>.<artifact>-<version>/, rewriting the few
#     aapt2-only forms in their res/ that Debian's aapt (v1) refuses (fix_res below)
#  2. copies the classes of main-scope AARs (classes.jar + libs/*.jar) into target/classes and
#     those of test-only AARs into target/test-classes, so kotlinc, javac and surefire see them
#  3. runs aapt over the app's res/ and every AAR's res/ (app first: the first -S wins), against
#     Debian's framework-res.apk (API 29) plus build/android-addon (android:lStar, API 31), and writes
#       target/generated-sources/r/<app package>/R.java   (aapt -J)
#       target/generated-sources/r/<lib package>/R.java   (one per AAR: its R.txt symbols, app ids)
#       target/android/app.ap_                            (resources.arsc, compiled res, manifest, assets)
#       target/android/AndroidManifest.xml                (the manifest Robolectric reads)
#
#  0. copies src/main/java, less the excluded paths (pom.xml's build.excludes), into
#     target/build-src, which both compilers read, and makes the binder classes of src/main/aidl
#     with Debian's aidl into target/generated-sources/aidl
#  0b. compiles stubs/jni/ceres-jni.c with gcc into target/native/libceres-jni.so (JNI headers from
#     $JAVA_HOME/include), for Surefire's -Djava.library.path
#
# usage: android-res.sh <basedir> <builddir> <aar-main-list> <aar-test-list> [<excluded paths>]
# needs: aapt, android-framework-res, aidl, unzip, gcc (apt-get install -y aapt android-framework-res aidl unzip gcc)
set -euo pipefail

BASEDIR=$1
TARGET=$2
MAIN_LIST=$3
TEST_LIST=$4
EXCLUDES=${5:-}

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST_SRC=${MANIFEST_SRC:-$BASEDIR/src/main/AndroidManifest.xml}
RES_SRC=${RES_SRC:-$BASEDIR/src/main/res}
ASSETS_SRC=${ASSETS_SRC:-$BASEDIR/src/main/assets}
ADDON_DIR=${ADDON_DIR:-$BASEDIR/build/android-addon}

command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT not found (apt-get install aapt)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-res.sh: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }
command -v unzip >/dev/null || { echo "android-res.sh: unzip not found (apt-get install unzip)" >&2; exit 1; }

# ---- 0: the sources that are built (src/main/java less the excluded paths), and the AIDL classes
SRC=$TARGET/build-src
rm -rf "$SRC"; mkdir -p "$SRC"
TAR_EXCLUDES=()
for p in $EXCLUDES; do TAR_EXCLUDES+=(--exclude="./$p"); done
tar -C "$BASEDIR/src/main/java" --anchored "${TAR_EXCLUDES[@]}" -cf - . | tar -C "$SRC" -xf -
AIDL_SRC=$BASEDIR/src/main/aidl
AIDL_GEN=$TARGET/generated-sources/aidl
rm -rf "$AIDL_GEN"; mkdir -p "$AIDL_GEN"
if [ -d "$AIDL_SRC" ]; then
  AIDL=${AIDL:-$(command -v aidl || echo /usr/lib/android-sdk/build-tools/debian/aidl)}
  # the framework parcelables the app's .aidl files import
  echo "parcelable android.os.Bundle;" > "$TARGET/framework.aidl"
  find "$AIDL_SRC" -name '*.aidl' -print0 | while IFS= read -r -d '' f; do
    "$AIDL" --lang=java -p "$TARGET/framework.aidl" -I "$AIDL_SRC" -o "$AIDL_GEN" "$f"
  done
fi

# ---- 0b: the app's JNI library (stubs/jni: stand-in of libceres-jni.so) into target/native, which
#      Surefire's java.library.path names; plain gcc, so it builds on x86 and Arm alike
JNI_SRC=$BASEDIR/stubs/jni
if [ -f "$JNI_SRC/ceres-jni.c" ] && [ ! "$TARGET/native/libceres-jni.so" -nt "$JNI_SRC/ceres-jni.c" ]; then
  command -v "${CC:-gcc}" >/dev/null || { echo "android-res.sh: ${CC:-gcc} not found (apt-get install gcc libc6-dev)" >&2; exit 1; }
  JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || echo javac)")")")}
  [ -f "$JDK/include/jni.h" ] || { echo "android-res.sh: no jni.h under $JDK/include (set JAVA_HOME to a JDK)" >&2; exit 1; }
  mkdir -p "$TARGET/native"
  "${CC:-gcc}" -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    -o "$TARGET/native/libceres-jni.so" "$JNI_SRC/ceres-jni.c" -lm
fi

AAR_DIR=$TARGET/aar
OUT=$TARGET/android
GEN=$TARGET/generated-sources/r
mkdir -p "$AAR_DIR" "$OUT" "$TARGET/classes" "$TARGET/test-classes"

# <group>.<artifact>-<version> from a path in the local repository
aar_name() {
  local p=$1 v a g
  v=$(basename "$(dirname "$p")")
  a=$(basename "$(dirname "$(dirname "$p")")")
  g=$(dirname "$(dirname "$(dirname "$p")")")
  g=${g#*/repository/}
  echo "${g//\//.}.$a-$v"
}

# rewrite the aapt2-only forms in an AAR's res/ that aapt (v1) refuses
fix_res() {
  local res=$1 f
  [ -d "$res" ] || return 0
  for f in "$res"/values*/*.xml; do
    [ -f "$f" ] || continue
    # <id name="x"/> (lifecycle 2.6, savedstate 1.2, activity 1.6+) -> <item type="id" name="x"/>;
    # format= on an android: attr inside declare-styleable (constraintlayout 2.1) is a redefinition to aapt
    sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr[^>]*name="android:/ s/ format="[^"]*"//' \
      "$f"
  done
  # aapt resolves @id/x in document order: a reference to an id declared later in the same file
  # with @+id fails (material 1.4 layouts). @+id/x is harmless where x already exists.
  for f in "$res"/*/*.xml; do
    [ -f "$f" ] || continue
    case "$f" in */values*/*) continue ;; esac
    if grep -q '"@id/' "$f"; then sed -i 's#"@id/#"@+id/#g' "$f"; fi
  done
  return 0
}

# unpack one AAR (once per version); echo its directory
unpack() {
  local aar=$1 dir
  dir=$AAR_DIR/$(aar_name "$aar")
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    fix_res "$dir/res"
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

# copy an unpacked AAR's classes (classes.jar, libs/*.jar) into $2; keep META-INF/*.kotlin_module
# (kotlinc needs them to see top-level and extension functions)
copy_classes() {
  local dir=$1 out=$2 jar
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' \
      -d "$out" 2>/dev/null || true
  done
}

aars_in() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
MAIN_AARS=$(aars_in "$MAIN_LIST")
TEST_AARS=$(aars_in "$TEST_LIST")

# ---- 1 + 2: unpack, copy classes (skipped when the AAR lists have not changed since last time)
COPY_CLASSES=1
[ -f "$TARGET/aar-classes.stamp" ] && [ "$TARGET/aar-classes.stamp" -nt "$MAIN_LIST" ] \
  && [ "$TARGET/aar-classes.stamp" -nt "$TEST_LIST" ] && COPY_CLASSES=0
RES_ARGS=()
LIB_DIRS=()
[ -d "$RES_SRC" ] && RES_ARGS+=(-S "$RES_SRC")
for aar in $MAIN_AARS; do
  dir=$(unpack "$aar")
  LIB_DIRS+=("$dir")
  [ "$COPY_CLASSES" = 1 ] && copy_classes "$dir" "$TARGET/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
done
for aar in $TEST_AARS; do
  grep -qxF "$aar" <<<"$MAIN_AARS" && continue
  dir=$(unpack "$aar")
  [ "$COPY_CLASSES" = 1 ] && copy_classes "$dir" "$TARGET/test-classes"
done
touch "$TARGET/aar-classes.stamp"

# ---- 3: aapt (skipped when nothing it reads is newer than app.ap_)
if [ -f "$OUT/app.ap_" ] && [ -d "$GEN" ] \
   && [ -z "$(find "$MANIFEST_SRC" "$RES_SRC" "$ASSETS_SRC" "$ADDON_DIR" "$MAIN_LIST" "$0" \
              -newer "$OUT/app.ap_" -print -quit 2>/dev/null)" ]; then
  echo "android-res.sh: resources up to date"
  exit 0
fi

# assets: the app's, then every AAR's (the first copy of a path wins)
rm -rf "$OUT/assets"; mkdir -p "$OUT/assets"
for d in "$ASSETS_SRC" "${LIB_DIRS[@]/%//assets}"; do
  if [ -d "$d" ]; then cp -rn "$d"/. "$OUT/assets"/; fi
done

# the "android" add-on: package id 0x01 (-x), the API 31 attribute ids of android-all 35
ADDON_APK=$OUT/android-addon.apk
"$AAPT" package -f -x -M "$ADDON_DIR/AndroidManifest.xml" -S "$ADDON_DIR/res" -F "$ADDON_APK"

# the manifest Robolectric reads. Library manifests are not merged (no manifest merger served): their components (e.g. androidx.startup's provider) are not declared.
cp "$MANIFEST_SRC" "$OUT/AndroidManifest.xml"

rm -rf "$GEN"; mkdir -p "$GEN"
# aapt warns about every lookup that falls through to the add-on ("ResourceType W"): dropped
# the manifest's package is the application id; the app's R stays in com.cynovik.guide
if ! "$AAPT" package -f -m --auto-add-overlay --no-version-vectors --custom-package com.cynovik.guide \
    -M "$OUT/AndroidManifest.xml" \
    "${RES_ARGS[@]}" \
    -A "$OUT/assets" \
    -I "$FRAMEWORK_RES" -I "$ADDON_APK" \
    -J "$GEN" --output-text-symbols "$OUT" \
    -F "$OUT/app.ap_" > "$OUT/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$OUT/aapt.log" >&2
  rm -f "$OUT/app.ap_"
  exit 1
fi
grep -v -e 'ResourceType W' -e 'Package not found for resource #01010647' "$OUT/aapt.log" || true

# one R class per library package with only the symbols of that library's R.txt and the ids of
# the app's R.txt (as AGP does; aapt's --extra-packages would put the whole app R, ~2 MB of
# Java, into every package)
NLIB=0
for lib in "${LIB_DIRS[@]}"; do
  [ -s "$lib/R.txt" ] && [ -f "$lib/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  dest=$GEN/${pkg//.//}/R.java
  [ -f "$dest" ] && continue          # the app's own package, or two AARs with one package
  mkdir -p "$(dirname "$dest")"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[k] = v; jt[k] = $1; next }
    {
      k = $2 " " $3
      if (!(k in val) || (k in done)) next
      done[k] = 1
      if (!($2 in seen)) { seen[$2] = 1; types[++nt] = $2 }
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n"
    }
    END {
      print "/* generated by android-res.sh from R.txt: do not edit */"
      print "package " pkg ";"
      print "public final class R {"
      print "  private R() {}"
      for (i = 1; i <= nt; i++) {
        t = types[i]
        print "  public static final class " t " {"
        print "    private " t "() {}"
        printf "%s", body[t]
        print "  }"
      }
      print "}"
    }' "$OUT/R.txt" "$lib/R.txt" > "$dest"
  NLIB=$((NLIB + 1))
done

# the SDK's own package has an R of its own (sdk/core/CatalogManager names com.cynovik.sdk.core.R):
# the app's drawables that it uses, with the app's ids
mkdir -p "$GEN/com/cynovik/sdk/core"
{ echo "/* generated by android-res.sh from R.txt: do not edit */"
  echo "package com.cynovik.sdk.core;"
  echo "public final class R {"
  echo "  private R() {}"
  echo "  public static final class drawable {"
  echo "    private drawable() {}"
  awk '$2 == "drawable" && ($3 == "icon_audio" || $3 == "icon_trophy") { print "    public static final int " $3 " = " $4 ";" }' "$OUT/R.txt"
  echo "  }"
  echo "}"; } > "$GEN/com/cynovik/sdk/core/R.java"

echo "android-res.sh: $(printf '%s\n' $MAIN_AARS | grep -c .) AARs, $((${#RES_ARGS[@]} / 2)) res dirs," \
     "R for the app + $NLIB library packages -> $OUT/app.ap_"
