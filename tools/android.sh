#!/usr/bin/env bash
# Helper for the Maven build (called through exec-maven-plugin).
#   android.sh unpack <dir-with-.aar-files> <unpack-dir> <classes-dir>
#   android.sh aapt   <unpack-dir> <manifest> <app-res-dir> <app-package> <out-dir> <test-classes-dir> <assets-dir>
#   android.sh jni    <c-source-dir> <out-dir>   (stand-in native libraries, one .so per .c file)
set -euo pipefail
cmd=$1; shift
case "$cmd" in
unpack)
  src=$1 out=$2 classes=$3
  mkdir -p "$out" "$classes"
  for f in "$src"/*.aar; do
    n=$(basename "$f" .aar); d="$out/$n"
    [ -e "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    rm -rf "$d/jni" "$d/META-INF"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$classes"; fi
    done
    touch "$d/.done"
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
  ;;
aapt)
  aars=$1 manifest=$2 appres=$3 pkg=$4 out=$5 testclasses=$6 assets=$7
  work="$out/aapt"; rm -rf "$work"; mkdir -p "$work/res" "$out/r" "$assets"
  sargs=(-S "$appres"); pkgs=()
  for d in "$aars"/*/; do
    n=$(basename "$d")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$pkg" ]; then pkgs+=("$p"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$work/res/$n"
      sargs+=(-S "$work/res/$n")
    fi
  done
  # aapt 1 + API 29 framework-res: no android:lStar (API 31); aapt 1 has no <id name=".."/> tag (aapt2 only)
  grep -rlE 'lStar|<id ' "$work/res" | while read -r f; do
    sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/ android:lStar="[^"]*"//' \
           -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item name="\1" type="id"/>|g' "$f"
  done || true
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" -I /usr/share/android-framework-res/framework-res.apk -A "$assets" \
    "${sargs[@]}" --custom-package "$pkg" --extra-packages "$extra" \
    -J "$out/r" -F "$out/resources.ap_"
  # androidx.core's bytecode reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar
  grep -rl 'int ColorStateListItem_lStar' "$out/r" | xargs -r sed -i \
    's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/'
  mkdir -p "$testclasses/com/android/tools"
  cat > "$testclasses/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$out/resources.ap_")
android_merged_manifest=$(realpath "$manifest")
android_merged_assets=$(realpath "$assets")
android_custom_package=$pkg
PROPS
  ;;
jni)
  src=$1 out=$2
  mkdir -p "$out"
  jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  for c in "$src"/*.c; do
    [ -f "$c" ] || continue
    gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/lib$(basename "$c" .c).so" "$c" -lm
  done
  ;;
esac
