#!/usr/bin/env bash
# The part of Android's build that Maven lacks, run by the pom in generate-sources: puts each AAR's
# classes on the class paths, links the app's and the AARs' resources with Debian's aapt into the
# resource package that Robolectric loads, writes the libraries' R classes and points Robolectric at it.
set -euo pipefail
t=target
rm -rf $t/res $t/generated-sources/r
mkdir -p $t/res $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
S=() pkgs=()
for a in $t/aar/*/*.aar; do
  d=${a%.aar}; out=$t/classes; [[ $a == $t/aar/test/* ]] && out=$t/test-classes
  rm -rf $d; unzip -qo $a -d $d
  unzip -qo $d/classes.jar -d $out
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
  if [ -d $d/res ]; then
    # Debian's aapt reads neither aapt2's <id> tag nor API 31's android:lStar.
    cp -r $d/res $t/res/${d##*/}
    find $t/res/${d##*/} -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name=#<item type="id" name=#g' -e '/<attr name="android:lStar"\/>/d' {} +
    S+=(-S $t/res/${d##*/})
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" -F $t/player.ap_
# The app's own R stays in src/main/java; res/values/public.xml keeps its ids.
rm $t/generated-sources/r/com/mivolia/player/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/player.ap_
android_custom_package=com.mivolia.player
END
