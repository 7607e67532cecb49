#!/bin/bash
# Makes the HTTPS stand-ins' self-signed key store (target/certs/server.p12, CN updates.example, SAN
# updates.example and tracker.example) and the trust store the app's JVM is pointed at (target/certs/trust.p12),
# once; both with password changeit.
set -e
K=${1:+$1/bin/}keytool; D=target/certs
[ -f $D/server.p12 ] && [ -f $D/trust.p12 ] && exit 0
mkdir -p $D; rm -f $D/server.p12 $D/trust.p12
$K -genkeypair -alias updates -keyalg RSA -keysize 2048 -validity 3650 -dname CN=updates.example \
   -ext san=dns:updates.example,dns:tracker.example -storetype PKCS12 -keystore $D/server.p12 -storepass changeit
$K -exportcert -alias updates -keystore $D/server.p12 -storepass changeit -file $D/server.crt
$K -importcert -noprompt -alias updates -file $D/server.crt -storetype PKCS12 -keystore $D/trust.p12 -storepass changeit
