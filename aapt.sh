# Run by antrun with every resolved dependency file. For each AAR: unpack it, copy its classes.jar content
# into target/classes (javac/surefire can't read .aar), collect its res/ dir and package name. Then aapt
# writes R.java for the app + those packages (target/gen) and the resource apk Robolectric loads (app.ap_).
set -e; cd target; mkdir -p aar gen; S=; P=
for a; do case $a in *.aar) d=aar/$(basename $a .aar); unzip -qo $a -d $d; unzip -qo $d/classes.jar -d classes
  [ -d $d/res ] && S="$S -S $d/res" && P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml);; esac; done
sed -i 's/<id name=/<item type="id" name=/' aar/*/res/values/*.xml  # aapt1 lacks aapt2's <id/> shorthand
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S -J gen --extra-packages ${P#:} \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
