#!/bin/sh
# Run by pom.xml before compiling. Unpacks the AARs that dependency:copy put in target/libs (their
# classes go onto the class path), links the app's, Capacitor's and the AARs' resources with Debian's
# aapt into target/resources.ap_, writes the R classes of Capacitor and the libraries, and points
# Robolectric at the manifest and the resource apk.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/r
mkdir -p $t/aar $t/generated-sources/r $t/classes $t/test-classes/com/android/tools $t/framework/res/values
res=
pkgs=
for f in $t/libs/*; do
  case $f in
    *.aar)
      d=$t/aar/$(basename $f .aar)
      unzip -qo $f -d $d
      for j in $d/classes.jar $d/libs/*.jar; do
        if [ -f $j ]; then unzip -qo $j -d $t/classes; fi
      done
      if [ -d $d/res ]; then res="$res -S $d/res"; fi
      if [ -s $d/R.txt ]; then
        pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
      fi ;;
    *) unzip -qo $f -d $t/classes ;;
  esac
done
# A module descriptor in target/classes would put the tests on the module path.
rm -rf $t/classes/module-info.class $t/classes/META-INF/versions
# This aapt reads an id as <item type="id"/>, not as aapt2's <id/>.
grep -rl '<id name=' $t/aar | xargs -r sed -i 's#<id name="\([^"]*\)"/>#<item name="\1" type="id"/>#g'

# Framework attributes newer than Debian's framework-res (API 29) that the AARs name, with their ids.
attr() { echo "<attr name=\"$1\" format=\"$2\"/><public type=\"attr\" name=\"$1\" id=\"$3\"/>"; }
echo '<manifest package="android"/>' > $t/framework/AndroidManifest.xml
{
  echo '<resources>'
  attr lStar float 0x01010647
  attr windowSplashScreenBackground color 0x0101062c
  attr windowSplashScreenAnimatedIcon reference 0x0101062d
  attr windowSplashScreenAnimationDuration integer 0x0101062e
  attr windowSplashScreenIconBackgroundColor color 0x01010630
  echo '</resources>'
} > $t/framework/res/values/attrs.xml
aapt package -f -x -M $t/framework/AndroidManifest.xml -S $t/framework/res -I $fw -F $t/framework.apk

# The app's R.java is kept by hand: the generated main R goes to Capacitor's package instead. aapt
# warns at each look-up in the two packages named "android", so its log is shown only on failure.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res $res \
  -A $cap/assets -I $t/framework.apk -I $fw -F $t/resources.ap_ -J $t/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" \
  2> $t/aapt.log || { cat $t/aapt.log; exit 1; }

printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
