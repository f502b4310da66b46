#!/usr/bin/env bash
# Puts the Android libraries on the class path and compiles the resources (run by Maven in generate-sources).
# Maven copies every AAR into target/aar; this unpacks each one, explodes its classes.jar into target/classes
# (test-only AARs into target/test-classes), runs Debian's aapt over the app's and the libraries' resources, and
# writes Robolectric's test_config.properties. WireGuard's GoBackend is left out: stubs/wireguard stands in for it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/lib $T/generated-sources/r
TEST_AARS="monitor"

if [ ! -f $T/lib/.unpacked ]; then
  for aar in $T/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/lib/$name
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    out=$T/classes
    for t in $TEST_AARS; do [[ $name == $t-* ]] && out=$T/test-classes; done
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
  done
  rm -f $T/classes/com/wireguard/android/backend/GoBackend*.class
  touch $T/lib/.unpacked
fi

# Library resources: aapt (v1) reads neither aapt2's <id name=".."/> nor the API 31 attribute android:lStar.
res_args=(-S src/main/res)
packages=()
for dir in $T/lib/*/; do
  [ -f "$dir/R.txt" ] && [ -d "$dir/res" ] || continue
  [ -s "$dir/R.txt" ] || continue
  if [ ! -f "$dir/.fixed" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
    touch "$dir/.fixed"
  fi
  res_args+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own R.java with the ids it was written against.
rm -f $T/generated-sources/r/com/melnozo/vpn/R.java

# Put android:lStar (0x01010647) back into ColorStateListItem, which ColorStateListInflaterCompat reads.
python3 - $T/generated-sources/r <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob("R.java"):
    s = f.read_text()
    m = re.search(r"public static (final )?int\[\] ColorStateListItem = \{([^}]*)\};", s)
    if not m or "ColorStateListItem_android_lStar" in s:
        continue
    ids = [x.strip() for x in m.group(2).split(",") if x.strip()]
    ids.append("0x01010647")
    ids.sort(key=lambda x: int(x, 16))
    pos = ids.index("0x01010647")
    def shift(k):
        n = int(k.group(2))
        return f"{k.group(1)}{n + 1 if n >= pos else n};"
    s = re.sub(r"(public static (?:final )?int ColorStateListItem_\w+ ?= ?)(\d+);", shift, s)
    s = s.replace(m.group(0), f"public static {m.group(1) or ''}int[] ColorStateListItem = {{ {', '.join(ids)} }};")
    s = s.replace("public static int[] ColorStateListItem", f"public static int ColorStateListItem_android_lStar = {pos};\n        public static int[] ColorStateListItem", 1) \
        if m.group(1) is None else s.replace("public static final int[] ColorStateListItem", f"public static final int ColorStateListItem_android_lStar = {pos};\n        public static final int[] ColorStateListItem", 1)
    f.write_text(s)
PY

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.melnozo.vpn
EOF

# The platform server replacement's certificate, trust store and hosts file (see stubs/server).
[ -f $T/stub/hosts ] || python3 stubs/server/server.py --setup $T/stub >/dev/null
