#!/bin/sh
# Packs src/main/res, src/main/assets and the manifest into target/iuvstab.apk with Debian's aapt2,
# giving every resource the id that the committed R.java gives it (aapt2 --stable-ids).
set -e
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p target
awk '/public static final class/ {t=$5} /public static final int [A-Za-z_0-9]+ = [0-9]+;/ {v=$7; sub(";","",v); if (v+0 >= 2130706432) printf "com.norbero.iuvstab:%s/%s = 0x%08x\n", t, $5, v}' \
	src/main/java/com/norbero/iuvstab/R.java > target/stable-ids.txt
rm -f target/res.zip
aapt2 compile --dir src/main/res -o target/res.zip
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --stable-ids target/stable-ids.txt \
	$ASSETS -o target/iuvstab.apk target/res.zip
