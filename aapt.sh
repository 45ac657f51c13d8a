#!/usr/bin/env bash
# Links the app's resources with the AARs' (Debian's aapt), writes R classes and the resources apk
# that Robolectric reads, and puts the AARs' classes where Kotlin, javac and Surefire see them.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
res=() pkgs=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  name=$(basename "$aar")
  dest=$t/classes
  if [[ $aar == */test/* ]]; then
    [[ -e $t/aars/main/$name ]] && continue
    dest=$t/test-classes
  fi
  x=$t/aar-x/$name
  unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qo "$jar" -d "$dest"
  done
  [[ $dest == $t/classes ]] || continue
  [[ -d $x/res ]] && res+=(-S "$x/res")
  [[ -s $x/R.txt ]] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml")")
done
rm -rf $t/classes/META-INF $t/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --custom-package com.dev.com.advisorpro --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dev.com.advisorpro
EOT
