#!/bin/bash
# Runs in generate-sources (exec-maven-plugin). Expects the AARs copied by maven-dependency-plugin to
#   $T/aar/main/*.aar  (compile scope: classes + res)     $T/aar/test/*.aar  (test-only: classes)
# Produces
#   $T/classes/...                         classes.jar (+ libs/*.jar) of every compile-scope AAR
#   $T/test-classes/...                    classes.jar of every test-only AAR (androidx.test:monitor, ...)
#   $T/generated-sources/aapt/**/R.java    aapt's R for every library package (not com.pellarex, not androidx.recyclerview)
#   $T/resources.ap_                       compiled resources + binary manifest, for Robolectric
#   $T/generated-test-resources/aapt/com/android/tools/test_config.properties
#   src/main/res/values/public.xml, ids.xml  the ids of the hand-written R classes, pinned (gen-public-xml.py)
set -euo pipefail
BASE=$1 T=$2 PKG=$3
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
# packages whose R.java is hand-written in src/main/java: aapt's copies must not be compiled
HANDWRITTEN="$PKG androidx.recyclerview"

X=$T/aar-x; RES=$T/aar-res; GEN=$T/generated-sources/aapt; TR=$T/generated-test-resources/aapt
rm -rf "$X" "$RES" "$GEN" "$TR"; mkdir -p "$X" "$RES" "$GEN" "$TR/com/android/tools" "$T/classes" "$T/test-classes"

S=() PKGS=()
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in "$T"/aar/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar); d=$X/$n
    mkdir -p "$d"; unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    [ $scope = main ] || continue
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case " $HANDWRITTEN " in *" $p "*) ;; *) PKGS+=("$p");; esac
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      cp -r "$d/res" "$RES/$n"
      # aapt1 does not know the <id name="x"/> shorthand of aapt2
      find "$RES/$n" -path '*/values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      S+=(-S "$RES/$n")
    fi
  done
done

# pin the ids that the hand-written R classes give to the resources res/ creates
python3 "$BASE/build/gen-public-xml.py" "$BASE/src/main/res" \
  "$BASE/src/main/java/${PKG//.//}/R.java" "$BASE/src/main/java/androidx/recyclerview/R.java"

extra=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${S[@]}" \
  -I "$FRAMEWORK" \
  -J "$GEN" --extra-packages "$extra" \
  --output-text-symbols "$T" \
  -F "$T/resources.ap_"
for p in $HANDWRITTEN; do rm -f "$GEN/${p//.//}/R.java"; done

cat > "$TR/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=$PKG
PROPS
