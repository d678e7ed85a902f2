#!/bin/sh
# Rebuilds app.apk from the sources beside it (needs stubs/make-platforms.sh run first, and
# Debian's aapt and android-framework-res).
set -e
cd "$(dirname "$0")"
jar=../../../stubs/platforms/android-16/android.jar
cp=$(cd ../../.. && mvn -q dependency:build-classpath -Dmdep.outputFile=/dev/stdout)
rm -rf build && mkdir -p build/classes
javac --release 8 -cp $jar -d build/classes org/example/demo/*.java
java -cp "$cp" soot.Main -process-dir build/classes -soot-class-path $jar:build/classes \
	-allow-phantom-refs -output-format dex -d build/dex
aapt package -f -M AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F app.apk
(cd build/dex && zip -q ../../app.apk classes.dex)
rm -rf build
