#!/usr/bin/env bash
# Android resources for a plain-Maven + Robolectric build, with Debian's aapt (v1, Android 10).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied every
# resolved AAR to $AAR_DIR/<groupId>.<artifactId>.aar. It:
#   1. unzips each AAR to $AAR_DIR/<name>/ and patches the aapt2-only idioms aapt 1 rejects,
#   2. extracts each AAR's classes.jar (and libs/*.jar) into $CLASSES_DIR (on every class path),
#   3. runs aapt once: R.java for the app package, for $EXTRA_PACKAGES and for every AAR's package
#      (--extra-packages, same ids), and the binary resources APK $RES_APK that Robolectric loads.
set -euo pipefail
: "${BASEDIR:?}" "${AAR_DIR:?}" "${R_DIR:?}" "${RES_APK:?}" "${CLASSES_DIR:?}"
EXTRA_PACKAGES=${EXTRA_PACKAGES:-}
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml   # aapt insists on this file name

# --- tools: Debian's aapt + framework-res.apk (API 29) + unzip; installed here when missing, as root
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f "$FW" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    echo "[aapt.sh] installing aapt android-framework-res unzip" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq >&2 && apt-get install -y -qq aapt android-framework-res unzip >&2
  else
    echo "[aapt.sh] missing tools: sudo apt-get install aapt android-framework-res unzip" >&2
    exit 1
  fi
fi

# --- 1+2. unpack AARs (again only when an .aar's checksum changed)
mkdir -p "$CLASSES_DIR"
shopt -s nullglob
for aar in "$AAR_DIR"/*.aar; do
  dir=${aar%.aar}
  sum=$(cksum < "$aar")
  [ "$(cat "$dir/.stamp" 2>/dev/null)" = "$sum" ] && continue
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects: <id name=".."/> (aapt2 shorthand); a format on an android: attr inside a
    # declare-styleable ("already defined"); a percentage <dimen> (material >= 1.5)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
      -e 's|<dimen name="\([^"]*\)">\([0-9.]*%p*\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
    # ... and @id/x used before the @+id/x that declares it
    find "$dir/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +
    # ... and -v30+ folders, which may name framework resources the API 29 framework-res lacks
    find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -exec rm -rf {} +
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    unzip -q -o "$jar" -d "$CLASSES_DIR"
  done
  echo "$sum" > "$dir/.stamp"
done

# --- 3. aapt: app res first (the first -S wins a clash), then each AAR's res; one R per package
args=(-S "$BASEDIR/src/main/res")
[ -d "$BASEDIR/src/main/assets" ] && args+=(-A "$BASEDIR/src/main/assets")
pkgs=() nres=1
[ -n "$EXTRA_PACKAGES" ] && pkgs+=("$EXTRA_PACKAGES")
for dir in "$AAR_DIR"/*/; do
  dir=${dir%/}
  [ -d "$dir/res" ] && args+=(-S "$dir/res") && nres=$((nres + 1))
  [ -n "$(ls -A "$dir/assets" 2>/dev/null)" ] && args+=(-A "$dir/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  # an R for each library with resources, or whose code names its own R anyway
  if [ -d "$dir/res" ] || { unzip -p "$dir/classes.jar" 2>/dev/null || true; } | grep -aq "${pkg//.//}/R\\\$"; then
    pkgs+=("$pkg")
  fi
done
rm -rf "$R_DIR" && mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FW" "${args[@]}" \
  -J "$R_DIR" ${extra:+--extra-packages "$extra"} -F "$RES_APK"
echo "[aapt.sh] $nres res folders, R for ${#pkgs[@]} extra packages, $RES_APK" >&2
