#!/usr/bin/env bash
# Compiles res/ with Debian's aapt2 into target/resources.ap_, the resource apk that Robolectric
# loads. The ids come from R.java, which stays their source; the build fails when one differs.
set -euo pipefail
out=target/aapt
mkdir -p "$out"
awk '{ for (i = 1; i < NF; i++) {
         if ($i == "class") type = $(i + 1);
         if ($i == "int") { id = $(i + 3); sub(";", "", id);
                            print "se.norvedex.farmmanager:" type "/" $(i + 1) " = " id } } }' \
    src/main/java/se/norvedex/farmmanager/R.java | sort > "$out/ids.txt"
# Debian's framework-res.apk is Android 10's, which has no enableOnBackInvokedCallback attribute;
# the apk's copy of the manifest leaves it out, and Robolectric reads the full one.
grep -v enableOnBackInvokedCallback src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt2 compile --dir src/main/res -o "$out/res.zip"
aapt2 link -o target/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$out/AndroidManifest.xml" --warn-manifest-validation \
    --stable-ids "$out/ids.txt" --emit-ids "$out/emitted.txt" "$out/res.zip"
sort "$out/emitted.txt" | diff "$out/ids.txt" - || { echo "aapt.sh: ids differ from R.java" >&2; exit 1; }
