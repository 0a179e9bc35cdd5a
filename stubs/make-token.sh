#!/bin/sh
# Stand-in for the smart card: makes a SoftHSM2 token (Debian's package softhsm2) in stubs/token/,
# user PIN 1234, holding two RSA keys with self-signed certificates made by keytool through the
# JDK's SunPKCS11: "signer" (valid, with CN, O and EMAILADDRESS) and "expired". Point SOFTHSM2_CONF
# at stubs/token/softhsm2.conf to use it. Running it again starts afresh.
set -e
token=$(cd "$(dirname "$0")" && pwd)/token
library=${PKCS11_LIBRARY:-/usr/lib/softhsm/libsofthsm2.so}
rm -rf "$token"
mkdir -p "$token/objects"
echo "directories.tokendir = $token/objects" > "$token/softhsm2.conf"
export SOFTHSM2_CONF="$token/softhsm2.conf"
softhsm2-util --init-token --free --label signer --so-pin 5678 --pin 1234 > /dev/null
printf 'name = Token\nlibrary = %s\n' "$library" > "$token/pkcs11.cfg"
key() {
  keytool -genkeypair -keystore NONE -storetype PKCS11 -storepass 1234 -addprovider SunPKCS11 \
    -providerArg "$token/pkcs11.cfg" -keyalg RSA -keysize 2048 "$@"
}
key -alias signer -dname "EMAILADDRESS=ivan.petrov@signer.example, CN=Ivan Petrov, O=Signer Test Ltd, C=BG" -validity 3650
key -alias expired -dname "CN=Old Signer, C=BG" -startdate -2y -validity 365
echo "SOFTHSM2_CONF=$SOFTHSM2_CONF"
