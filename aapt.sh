set -e
cd "$(dirname "$0")"
T=target
S=""; P=""
for f in $T/aar/*.aar; do n=${f%.aar}; [ -d $n ] || (mkdir -p $n && cd $n && unzip -qo ../$(basename $f)); done
for d in $T/aar/*/; do
  d=${d%/}
  if [ -f $d/classes.jar ]; then mkdir -p $T/classes && (cd $T/classes && unzip -qo ../../$d/classes.jar -x 'META-INF/*' || true); fi
  if [ -d $d/res ]; then
    grep -rl '<id name=' $d/res | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
    grep -rl 'android:lStar' $d/res | xargs -r sed -i '/android:lStar/d'
    S="$S -S $d/res"; P="$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
  fi
done
mkdir -p $T/generated-sources/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=net.syronix.metatrader5_plus
P
