#!/usr/bin/env bash
# Android resource step of the Maven build (exec-maven-plugin, phase generate-sources),
# run after maven-dependency-plugin:build-classpath has listed the AARs in target/aars.txt.
#  1. unzips each AAR to target/aars/NN-name/ (jetified first where it uses the old support library) and its classes.jar (and libs/*.jar) into
#     target/classes, so that javac and surefire see them (Maven puts no AAR on a class path);
#  2. rewrites, in those copies and in a copy of src/main/res, what aapt 1 cannot read in
#     resources written for aapt2 (fix_res below);
#  3. runs aapt 1 once over the app's and the libraries' res/: the app's R.java and R.txt,
#     and target/android/resources.ap_ (the resource APK that Robolectric loads);
#  4. writes each library's R.java from its own R.txt with the final ids (lib-r.awk).
# Debian's framework-res.apk is Android 10 (API 29): --max-res-version 29 leaves out
# res/*-v30+ folders, whose resources use newer android: attributes.
# usage: aapt.sh <project basedir> <project build directory>
set -euo pipefail
base=${1:?basedir}
out=${2:?build dir}
here=$(cd "$(dirname "$0")" && pwd)
aars="$out/aars"
gen="$out/generated-sources/r"
appres="$out/android/res"
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

# aapt2-isms that aapt 1 rejects, rewritten in place in a copy of a res/ folder
fix_res() {
  # values: <id name="x"/>; a format given to an android: attr in a declare-styleable;
  # a fraction in a <dimen> (30%); android:lStar (API 31) in a declare-styleable, renamed
  # to a private attr android_lStar, so that the index R.styleable.X_android_lStar keeps
  # its name (and as nothing sets that attr, androidx.core falls back to app:lStar)
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
    -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
  # layouts etc.: a reference @id/x to an id that only a later @+id/x declares
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  # <macro> (material 1.7+): inline every @macro/name
  perl "$here/inline-macros.pl" "$1"
}

# start from an empty target/classes too: no classes of a library version left from an
# earlier build (javac recompiles everything anyway, as R.java is new each time)
rm -rf "$gen" "$aars" "$appres" "$out/classes"
mkdir -p "$gen" "$aars" "$out/classes" "$out/android"

cp -R "$base/src/main/res" "$appres"
fix_res "$appres"

res_args=()
libs=()
n=0
# target/aars.txt: the AARs' paths in the local repository, ':'-separated, direct
# dependencies first (so their resources take precedence over transitive ones')
while IFS= read -r aar || [ -n "$aar" ]; do
  [ -n "$aar" ] || continue
  n=$((n + 1))
  d="$aars/$(printf '%02d' "$n")-$(basename "${aar%.aar}")"
  unzip -qo "$aar" -d "$d"
  # an AAR still written against the old support library is rewritten to AndroidX first
  if unzip -p "$d/classes.jar" 2>/dev/null | grep -a 'android/support/' >/dev/null; then
    java -cp "$out/jetifier/*" "$here/Jetify.java" "$aar" "$out/android/jetified.aar" 2>/dev/null
    rm -rf "$d" && unzip -qo "$out/android/jetified.aar" -d "$d"
  fi
  for jar in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    fix_res "$d/res"
    res_args+=(-S "$d/res")
  fi
  # an R class for every library with resource symbols
  if [ -s "$d/R.txt" ]; then
    libs+=("$d")
  fi
done < <(tr ':' '\n' < "$out/aars.txt")
# a module descriptor from a library jar would not belong to this (class-path) build
rm -f "$out/classes/module-info.class"

asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
# assets the build unpacks from libraries (pom.xml: unpack-marked)
[ -d "$out/assets" ] && asset_args+=(-A "$out/assets")

# app res first (the first -S wins), then the libraries' as overlays
aapt package -f -m --auto-add-overlay --max-res-version 29 \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$appres" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$fw" \
  -J "$gen" --output-text-symbols "$out/android" \
  -F "$out/android/resources.ap_"

for d in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  dir="$gen/${pkg//.//}"
  mkdir -p "$dir"
  cat "$d/R.txt" >> "$dir/R.txt.in"   # two AARs of one package share one R
done
find "$gen" -name R.txt.in | while IFS= read -r f; do
  dir=$(dirname "$f"); pkg=${dir#"$gen/"}; pkg=${pkg//\//.}
  awk -v pkg="$pkg" -f "$here/lib-r.awk" "$out/android/R.txt" "$f" > "$dir/R.java"
  rm "$f"
done

echo "aapt: $n AARs, $(find "$gen" -name R.java | wc -l) R.java files, resources.ap_ $(du -h "$out/android/resources.ap_" | cut -f1)"
