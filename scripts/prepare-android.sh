#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every AAR to
# target/aars/{main,test}/. It
#  0. copies src/main/java to target/staged-sources, leaving out the files named in scripts/left-out.txt
#     (first-commit files that do not compile yet);
#  1. unzips each AAR and extracts its classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test-only AARs), so that kotlinc, javac and surefire see them;
#  2. runs aapt over src/main/res + every AAR's res/: R.java for com.telrerix.eventsential and every AAR
#     package in target/generated-sources/r, and the binary resources target/android/resources.ap_ (with src/main/assets);
#  3. writes target/test-classes/com/android/tools/test_config.properties for Robolectric.
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK_RES=$3
AARS=$TARGET/aars
GEN=$TARGET/generated-sources/r
OUT=$TARGET/android
STAGED=$TARGET/staged-sources
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
R_PACKAGE=com.telrerix.eventsential

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$TARGET/classes" "$TARGET/test-classes" "$OUT"

# 0. staged sources
rm -rf "$STAGED"; mkdir -p "$STAGED"
cp -r "$BASEDIR/src/main/java/." "$STAGED/"
left=0
if [ -f "$BASEDIR/scripts/left-out.txt" ]; then
  while read -r f; do
    case "$f" in ''|'#'*) continue;; esac
    rm -f "$STAGED/$f"; left=$((left + 1))
  done < "$BASEDIR/scripts/left-out.txt"
fi

# 1. AAR classes
for a in "$AARS"/main/*.aar "$AARS"/test/*.aar; do
  [ -f "$a" ] || continue
  d=${a%.aar}
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" -d "$d"; fi
done
extract() { # $1 = unpacked AAR dir, $2 = destination class dir
  local d=$1 dest=$2
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$dest"; fi
  for j in "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
  return 0
}
for d in "$AARS"/main/*/; do extract "$d" "$TARGET/classes"; done
if [ -d "$AARS/test" ]; then for d in "$AARS"/test/*/; do extract "$d" "$TARGET/test-classes"; done; fi

# 2. resources. With several -S the first folder that has a resource wins: the app, then material and
# appcompat (they override their dependencies), then the rest.
RES_ARGS=(-S "$BASEDIR/src/main/res")
ordered=$(ls -d "$AARS"/main/material-*/ "$AARS"/main/appcompat-[0-9]*/ 2>/dev/null || true)
rest=$(ls -d "$AARS"/main/*/ | grep -vE '/(material-|appcompat-[0-9])' || true)
for d in $ordered $rest; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "${d%/}/res"); fi
done
# every AAR package gets an R class too (library code reads its own <package>.R)
PKGS=$(for d in "$AARS"/main/*/; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1; done | sort -u | paste -sd: -)
ASSET_ARGS=(); [ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS=(-A "$BASEDIR/src/main/assets")

rm -rf "$GEN"; mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --custom-package "$R_PACKAGE" --extra-packages "$PKGS" \
  -F "$OUT/resources.ap_"

# 3. Robolectric's build-system API (org.robolectric.internal.DefaultManifestFactory)
mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$R_PACKAGE
P
echo "prepare-android: $left first-commit files left out, $(ls -d "$AARS"/main/*/ | wc -l) main AARs, R for $R_PACKAGE + $(echo "$PKGS" | tr ':' '\n' | wc -l) library packages"
