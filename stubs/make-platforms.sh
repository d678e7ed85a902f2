#!/bin/sh
# Stand-in for the Android SDK's platforms folder: makes stubs/platforms/android-16/android.jar from
# Maven Central's com.google.android:android:4.1.1.4 (the android.* API of level 16) and the JDK's
# own java.base classes, which Soot needs beside it. Built here, never committed.
set -e
cd "$(dirname "$0")"
[ -f platforms/android-16/android.jar ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
rm -rf build && mkdir -p build/classes platforms/android-16
mvn -q dependency:copy -Dartifact=com.google.android:android:4.1.1.4 -DoutputDirectory=build
jmod extract --dir build/base "$jdk/jmods/java.base.jmod"
(cd build/classes && jar xf ../android-4.1.1.4.jar && cp -r ../base/classes/java .)
jar cf platforms/android-16/android.jar -C build/classes .
rm -rf build
