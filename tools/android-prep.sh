#!/usr/bin/env bash
# Build-time Android glue for a Maven build (run by maven-antrun-plugin at generate-sources):
#  1. unpack each AAR that maven-dependency-plugin copied to target/aar/{main,test}-files
#  2. put their classes.jar (+ libs/*.jar) into target/classes (main) / target/test-classes (test-only AARs)
#  3. aapt (v1, Debian) packages app res + every library res into target/resources.apk
#     and generates the libraries' R classes (--extra-packages) into target/generated-sources/aapt
#  4. checks that the committed app R.java ids equal what aapt assigned (public.xml pins them)
# Needs: bash, a JDK's `jar`, Debian packages aapt + android-framework-res.
set -euo pipefail
BASE=$1; TARGET=$2; FRAMEWORK_RES=$3
MAIN=$BASE/src/main
AAR=$TARGET/aar
GEN=$TARGET/generated-sources/aapt
SCRATCH=$TARGET/aapt-out

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

unpack() { # $1 = dir of *.aar, $2 = unpack root, $3 = class output dir
  mkdir -p "$2" "$3"
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$2/$(basename "$f" .aar)
    if [ ! -f "$d/.unpacked" ] || [ "$f" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f"); touch "$d/.unpacked"
    fi
    # keep META-INF: it holds the *.kotlin_module files Kotlin needs for top-level functions
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$3" && jar xf "$j"); fi
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack "$AAR/main-files" "$AAR/main" "$TARGET/classes"
unpack "$AAR/test-files" "$AAR/test" "$TARGET/test-classes"

# Library resources. aapt v1 links against API 29's framework-res: androidx.core >= 1.7 declares
# <attr name="android:lStar"/> (API 31) in styleable ColorStateListItem, which aapt cannot resolve,
# so such lines are dropped from a copy of the library res; the R field that indexed it is aliased below.
RESFIX=$AAR/res-fixed
rm -rf "$RESFIX"; mkdir -p "$RESFIX"
SARGS=(); PKGS=()
for d in "$AAR"/main/*/; do
  d=${d%/}; n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -s "$d/R.txt" ] || continue          # no resources -> no R class needed
  PKGS+=("$pkg")
  if [ -d "$d/res" ]; then
    cp -r "$d/res" "$RESFIX/$n"
    # aapt2-only short form <id name="x"/> (lifecycle, savedstate, activity): rewrite for aapt v1
    { grep -rlE 'android:lStar|<id name=' "$RESFIX/$n" || true; } | xargs -r sed -i \
      -e '/<attr name="android:lStar"\( format="[a-z]*"\)\?\/>/d' \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
    SARGS+=(-S "$RESFIX/$n")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")

rm -rf "$SCRATCH" "$GEN"; mkdir -p "$SCRATCH" "$GEN"
# Manifest attributes newer than API 29 (android:dataExtractionRules is API 31, the specialUse
# service type API 34) are unknown to framework-res 29: aapt gets a copy without them
# (Robolectric reads the real manifest as text).
sed -e 's/[[:space:]]*android:\(dataExtractionRules\|foregroundServiceType\)="[^"]*"//' "$MAIN/AndroidManifest.xml" > "$SCRATCH/AndroidManifest.xml"
ASSETS=(); [ -d "$MAIN/assets" ] && ASSETS=(-A "$MAIN/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$SCRATCH/AndroidManifest.xml" -S "$MAIN/res" "${SARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -F "$TARGET/resources.apk" \
  -J "$SCRATCH" --output-text-symbols "$SCRATCH" --extra-packages "$EXTRA"

# Compile only the libraries' R classes; the app's R.java is hand-written and committed.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MAIN/AndroidManifest.xml" | head -1)
for d in "$AAR"/main/*/; do
  d=${d%/}; [ -s "$d/R.txt" ] || continue
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out=$GEN/${p//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"; cp "$SCRATCH/${p//.//}/R.java" "$out"
  # Styleable indices of dropped android: attrs (android:lStar) would be NoSuchFieldError at run time:
  # alias X_android_Y to X_Y (core's own lStar attr) when the library's R.txt names it.
  awk '$1=="int" && $2=="styleable" && $3 ~ /_android_/ {print $3}' "$d/R.txt" | while read -r name; do
    grep -qE " $name ?=" "$out" && continue
    alt=${name/_android_/_}
    if grep -qE " $alt ?=" "$out"; then
      sed -i "0,/public static final class styleable {/s//public static final class styleable {\n        public static final int $name = ${p}.R.styleable.$alt; \/\/ android: attr unknown to API 29 aapt/" "$out"
      echo "android-prep: $p R.styleable.$name aliased to $alt"
    fi
  done
done

# The committed R.java must carry the ids aapt assigned.
COMMITTED=$(find "$BASE/src/main/java" -path "*/${APP_PKG//.//}/R.java" | head -1)
if [ -n "$COMMITTED" ]; then
  awk '/static final class|static class/ { for (i=1;i<=NF;i++) if ($i=="class") cls=$(i+1) }
       /static .*int [A-Za-z0-9_]+ *= *0x/ { l=$0; sub(/.*int /,"",l); split(l,a,/[ =;]+/); print "int", cls, a[1], tolower(a[2]) }' \
       "$COMMITTED" | sort > "$SCRATCH/committed-ids.txt"
  awk '$1=="int"{print $1,$2,$3,tolower($4)}' "$SCRATCH/R.txt" | sort > "$SCRATCH/aapt-ids.txt"
  missing=$(comm -23 "$SCRATCH/committed-ids.txt" "$SCRATCH/aapt-ids.txt")
  if [ -n "$missing" ]; then
    echo "R.java ids that aapt did not assign (fix res/values/public.xml):" >&2; echo "$missing" >&2; exit 1
  fi
  echo "android-prep: $(wc -l < "$SCRATCH/committed-ids.txt") committed R ids match aapt"
fi
echo "android-prep: resources.apk with ${#PKGS[@]} library packages"
