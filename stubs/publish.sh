#!/bin/bash
# Stand-in for the release of the application that the launcher downloads: builds stubs/app with
# VERSION in its version.txt, signs the jar with the launcher's development key (or KEYSTORE, same
# alias and password) and publishes it in stubs/site/artsmart/ for the stand-in update server,
# python3 -m http.server. JDK tools only.
# Usage: stubs/publish.sh VERSION [KEYSTORE]
set -e
cd "$(dirname "$0")"
VERSION=$1
KEYSTORE=${2:-../target/dev-keystore.p12}
rm -rf build
mkdir -p build/classes site/artsmart
javac --release 17 -d build/classes app/com/zalbenix/app/rfsclient/Main.java
echo "$VERSION" > build/classes/com/zalbenix/app/rfsclient/version.txt
jar cf build/rfsclient.jar -C build/classes .
jarsigner -keystore "$KEYSTORE" -storepass artsmart-dev build/rfsclient.jar artsmart > /dev/null
ZIP=rfsclient-$VERSION.zip
(cd build && jar cfM "../site/artsmart/$ZIP" rfsclient.jar)
echo "$VERSION | $ZIP | $(wc -c < "site/artsmart/$ZIP") | rfsclient.jar" > site/artsmart/version.txt
echo "published $VERSION: $(cat site/artsmart/version.txt)"
