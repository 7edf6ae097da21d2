#!/usr/bin/env bash
# Puts the AARs that Maven copied into AARS on the class path: each is unpacked, and its classes.jar
# and libs/*.jar go into CLASSES. Given GEN and FRAMEWORK too, it links src/main/res with every
# AAR's res through aapt v1, writes the libraries' R classes into GEN and the resource table into
# target/resources.ap_.
# Usage: link-resources.sh AARS CLASSES [GEN FRAMEWORK]
set -euo pipefail
aars=$1 classes=$2 gen=${3:-} framework=${4:-}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know aapt2's short <id name=".."/> form.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        case $package in
            # Their R classes are kept in src/main/java.
            androidx.recyclerview|androidx.coordinatorlayout|androidx.lifecycle.runtime) ;;
            *) packages+=("$package") ;;
        esac
    fi
done
[ -n "$gen" ] || exit 0
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" \
    -F "$base/target/resources.ap_"
# The app's own R is kept in src/main/java.
rm -f "$gen/com/cyrevo/stream/R.java"
