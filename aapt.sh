# Build step run by Maven: unpacks the AARs' classes, then Debian's aapt makes R (compiled here
# with javac) and the resource apk that Robolectric reads, from src/main/res and the AARs' res/.
set -e
cd target
rm -rf aar-x r && mkdir -p aar-x r classes/com/android/tools
for a in aar/*.aar; do
  d=aar-x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes -x 'META-INF/*'; done
  [ ! -d $d/res ] || res="$res -S $d/res"
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
sed -i 's/<id name=/<item type="id" name=/' aar-x/*/res/values/values.xml
aapt package -f -m --auto-add-overlay --extra-packages ${pkgs#:} -M ../src/main/AndroidManifest.xml \
  -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk
javac -nowarn -d classes $(find r -name R.java)
echo android_resource_apk=$PWD/res.apk > classes/com/android/tools/test_config.properties
