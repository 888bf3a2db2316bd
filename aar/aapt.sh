#!/usr/bin/env bash
# Makes R.java (the app's package, the packages the code names, every AAR's) and the resource table
# target/resources.ap_ that Robolectric loads, with Debian's aapt v1, from the app's res and the AARs' res
# that aar/Unpack.java unpacked. Run from the project's root.
set -e
u=aar/target/unpacked
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res \
  $(cat $u/res-dirs) -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "com.arainyday.pubgmode.gamemodepro:es.dmoral.toasty:$(cat $u/packages)"
