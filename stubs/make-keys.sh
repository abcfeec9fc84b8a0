#!/bin/sh
# Stand-in for the version and voice collection server, for runs on this machine:
# (re)creates its key (stubs/server.p12) and the app's BKS trust store (src/main/res/raw/keystore).
set -e
cd "$(dirname "$0")/.."
BC=~/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar
[ -f "$BC" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:1.86
CERT=$(mktemp)
trap 'rm -f "$CERT"' EXIT
mkdir -p src/main/res/raw
rm -f stubs/server.p12 src/main/res/raw/keystore
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 7300 \
    -dname CN=cc1.service.example -ext SAN=dns:cc1.service.example \
    -storetype PKCS12 -keystore stubs/server.p12 -storepass changeit -keypass changeit
keytool -exportcert -alias server -rfc -keystore stubs/server.p12 -storetype PKCS12 \
    -storepass changeit -file "$CERT"
keytool -importcert -noprompt -alias server -file "$CERT" \
    -keystore src/main/res/raw/keystore -storepass KEYSTORE_PASSWORD -storetype BKS \
    -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
