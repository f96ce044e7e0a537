#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where Kotlin and surefire
# see them, and builds R and the resource table with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
alvo=target
fonte_r=$alvo/generated-sources/r
mkdir -p "$alvo/classes" "$alvo/test-classes/com/android/tools" "$fonte_r" "$alvo/aar/x"

res=(-S src/main/res)
pacotes=()
for tipo in main test; do
  destino=$alvo/classes
  [ "$tipo" = test ] && destino=$alvo/test-classes
  for aar in "$alvo/aar/$tipo"/*.aar; do
    [ -e "$aar" ] || continue
    nome=$(basename "$aar" .aar)
    dir=$alvo/aar/x/$nome
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
      # aapt1 reads neither <id name=".."/> nor the android:lStar attribute of newer libraries.
      if [ -d "$dir/res/values" ]; then
        sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
               -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
               "$dir"/res/values/*.xml
      fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$destino" -x 'META-INF/*'
    done
    if [ "$tipo" = main ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      if [ -s "$dir/R.txt" ]; then
        pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done

extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  ${extras:+--extra-packages "$extras"} -J "$fonte_r" -F "$alvo/resources.ap_"

cat > "$alvo/test-classes/com/android/tools/test_config.properties" <<PROP
android_resource_apk=$PWD/$alvo/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.gartavan.play
PROP
