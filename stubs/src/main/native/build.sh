#!/bin/sh
# Builds the stand-in native signer libraries for this machine into <classes dir>/lib/<os folder>/,
# where com.melrinia.signer.NativeLibLoader looks for them. Usage: build.sh <classes dir> [java home]
set -e
out="$1"
jhome="${2:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}"
case "$(uname -m)" in
  x86_64|amd64|aarch64|arm64) folder=linux ;;
  *) echo "unsupported machine $(uname -m)" >&2; exit 1 ;;
esac
dir="$out/lib/$folder"
mkdir -p "$dir"
src="$(dirname "$0")"
gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$dir/libMELRINIASignerJni.so" "$src/signer_jni.c"
# The PKCS#11 companions are loaded by the device driver; the stand-in needs none, so they are empty.
echo "" | gcc -shared -fPIC -x c -o "$dir/libpkcs11-angara.so" -
echo "" | gcc -shared -fPIC -x c -o "$dir/librtpkcs11ecp.so" -
