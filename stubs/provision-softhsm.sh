#!/usr/bin/env bash
# Stands in for the eID card's PKCS#11 middleware (the signing driver the program loads):
# Debian's SoftHSM2 (/usr/lib/softhsm/libsofthsm2.so) with a token "eID" holding an RSA 2048
# signing key and a self-signed certificate (C=SK, GIVENNAME=Ján, SURNAME=Tester, keyUsage
# critical digitalSignature+nonRepudiation), same CKA_ID 01 and label "SIG" on key and cert.
#
# Usage:  eval "$(bash stubs/provision-softhsm.sh [DIR])"     # DIR defaults to /tmp/clicksigner-softhsm
#    or:  bash stubs/provision-softhsm.sh DIR && . DIR/env.sh
# It prints the variables the caller must set (SOFTHSM2_CONF, CLICKSIGNER_PKCS11_*) on stdout,
# progress on stderr. Every run wipes DIR's tokens and makes fresh ones. Needs: softhsm2, opensc
# (pkcs11-tool), openssl. User PIN 123456, SO PIN 12345678.
#
# Slots: the program takes a PKCS#11 slot ID for the slot's position in the slot list (DSS passes
# it on as SunPKCS11 "slotListIndex"). SoftHSM numbers a token's slot by the last 8 hex digits of
# its serial (masked to 31 bits), and C_InitToken gives a random serial, so the script rewrites the
# serial in the token's file to 0000000000000000: the token is then slot ID 0 (index 0) and
# SoftHSM's always-present empty slot gets ID 1 (the token count), index 1. For an eID card
# CardDiscoveryManager drops list entry 1 (the eID middleware's second slot), leaving slot 0.
set -euo pipefail

DIR=${1:-/tmp/clicksigner-softhsm}
MODULE=${SOFTHSM2_MODULE:-/usr/lib/softhsm/libsofthsm2.so}
PIN=123456
SO_PIN=12345678
LABEL=SIG
ID=01

for tool in softhsm2-util pkcs11-tool openssl perl; do
    command -v "$tool" >/dev/null || { echo "provision-softhsm: $tool is missing" >&2; exit 1; }
done
[ -f "$MODULE" ] || { echo "provision-softhsm: $MODULE is missing (apt-get install softhsm2)" >&2; exit 1; }

mkdir -p "$DIR"
DIR=$(cd "$DIR" && pwd)
rm -rf "$DIR/tokens" "$DIR/key.der" "$DIR/pub.der" "$DIR/cert.der" "$DIR/cert.pem" "$DIR/key.pem"
mkdir -p "$DIR/tokens"
cat > "$DIR/softhsm2.conf" <<EOF
directories.tokendir = $DIR/tokens
objectstore.backend = file
log.level = ERROR
slots.removable = false
slots.mechanisms = ALL
library.reset_on_fork = false
EOF
export SOFTHSM2_CONF="$DIR/softhsm2.conf"

# 1. the token, then its serial set to all zeros so that its slot ID is 0
softhsm2-util --init-token --free --label eID --pin "$PIN" --so-pin "$SO_PIN" >&2
shopt -s nullglob
objs=("$DIR"/tokens/*/token.object)
[ ${#objs[@]} -eq 1 ] || { echo "provision-softhsm: expected one token, found ${#objs[@]}" >&2; exit 1; }
slots=$(softhsm2-util --show-slots)
serial=$(sed -n 's/^ *Serial number: *\([0-9a-f]\{16\}\) *$/\1/p' <<<"$slots")
[ -n "$serial" ] || { echo "provision-softhsm: no token serial found" >&2; exit 1; }
SERIAL="$serial" perl -0777 -pi -e '$n = s/\Q$ENV{SERIAL}\E/0000000000000000/g; END { exit($n == 1 ? 0 : 1) }' "${objs[0]}" \
    || { echo "provision-softhsm: could not rewrite the token serial" >&2; exit 1; }

# 2. key and self-signed certificate
cat > "$DIR/cert.cnf" <<'EOF'
[req]
prompt = no
utf8 = yes
string_mask = utf8only
distinguished_name = dn
x509_extensions = ext
[dn]
C = SK
GN = Ján
SN = Tester
CN = Ján Tester
serialNumber = PNOSK-1234567890
[ext]
basicConstraints = critical, CA:FALSE
keyUsage = critical, digitalSignature, nonRepudiation
subjectKeyIdentifier = hash
EOF
openssl req -x509 -new -newkey rsa:2048 -nodes -sha256 -days 3650 -config "$DIR/cert.cnf" \
    -keyout "$DIR/key.pem" -out "$DIR/cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$DIR/key.pem" -outform DER -out "$DIR/key.der"
openssl pkey -in "$DIR/key.pem" -pubout -outform DER -out "$DIR/pub.der"
openssl x509 -in "$DIR/cert.pem" -outform DER -out "$DIR/cert.der"

# 3. import into the token, now at slot ID 0
p11() { pkcs11-tool --module "$MODULE" --slot 0 "$@"; }
p11 --login --pin "$PIN" --write-object "$DIR/key.der" --type privkey --id "$ID" --label "$LABEL" --usage-sign >&2
p11 --login --pin "$PIN" --write-object "$DIR/pub.der" --type pubkey --id "$ID" --label "$LABEL" --usage-sign >&2
p11 --login --pin "$PIN" --write-object "$DIR/cert.der" --type cert --id "$ID" --label "$LABEL" >&2
rm -f "$DIR/key.pem" "$DIR/key.der"

# 4. check: slot 0 is the eID token with the key and the certificate, and it signs
tokens=$(p11 -T)
grep -q 'token label *: eID' <<<"$tokens" || { echo "provision-softhsm: slot 0 is not the eID token" >&2; exit 1; }
objects=$(p11 --login --pin "$PIN" --list-objects)
for type in 'Private Key Object' 'Certificate Object'; do
    grep -q "$type" <<<"$objects" || { echo "provision-softhsm: no $type in slot 0" >&2; exit 1; }
done
echo "ClickSigner test data" > "$DIR/data.txt"
p11 --login --pin "$PIN" --sign --mechanism SHA256-RSA-PKCS --id "$ID" \
    --input-file "$DIR/data.txt" --output-file "$DIR/data.sig" >&2 2>/dev/null
openssl dgst -sha256 -verify "$DIR/pub.der" -keyform DER -signature "$DIR/data.sig" "$DIR/data.txt" >&2

cat > "$DIR/env.sh" <<EOF
export SOFTHSM2_CONF=$DIR/softhsm2.conf
export CLICKSIGNER_PKCS11_LIBRARY=$MODULE
export CLICKSIGNER_PKCS11_PIN=$PIN
export CLICKSIGNER_TEST_CERT=$DIR/cert.pem
EOF
echo "provision-softhsm: token eID in slot 0 of $MODULE, PIN $PIN; variables in $DIR/env.sh" >&2
cat "$DIR/env.sh"
