#!/bin/sh
# Builds examples/JnlpExample into a jar with the project's classes, signs it with a key made on
# the spot and runs it in Debian's javaws (package icedtea-netx), answering YES to its prompt.
# Usage: examples/run-jnlp.sh text [image file]    (after mvn -q package -DskipTests)
set -e
text=$1
image=${2:+$(realpath "$2")}
cd "$(dirname "$0")/.."
out=target/jnlp
rm -rf $out && mkdir -p $out/classes
javac --release 8 -cp target/classes:/usr/share/icedtea-web/javaws.jar -d $out/classes examples/JnlpExample.java
cp -r target/classes/ep $out/classes/ && cp -r target/classes/com $out/classes/
jar cf $out/example.jar -C $out/classes .
keytool -genkeypair -keystore $out/keys.p12 -storepass example -alias example -keyalg RSA \
	-dname CN=example -validity 2 >/dev/null 2>&1
jarsigner -keystore $out/keys.p12 -storepass example $out/example.jar example >/dev/null
sed "s#CODEBASE#file://$(pwd)/$out/#" examples/example.jnlp > $out/example.jnlp
yes YES | javaws -Xnofork -nosecurity -headless -jnlp $out/example.jnlp -arg "$text" ${image:+"$image"} 2>/dev/null \
	| grep -E "^(read back|written):"
