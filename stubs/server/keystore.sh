#!/bin/sh
# Makes the stand-in server's self-signed certificate, naming every host in stubs/hosts
# (stubs/server/keystore.p12), and the trust store that holds it (stubs/server/truststore.p12,
# given to the tests with -Djavax.net.ssl.trustStore). Both passwords: standin.
# Run again after adding a host name to stubs/hosts.
set -e
cd "$(dirname "$0")"
SAN=$(sed 's/#.*//' ../hosts | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep . | sed 's/^/dns:/' | paste -sd, -)
rm -f keystore.p12 truststore.p12
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -startdate 2000/01/01 -validity 36500 -dname CN=localhost \
    -ext "SAN=$SAN" -keystore keystore.p12 -storetype PKCS12 -storepass standin -keypass standin
keytool -exportcert -rfc -alias standin -keystore keystore.p12 -storepass standin -file standin.pem
keytool -importcert -noprompt -alias standin -file standin.pem -keystore truststore.p12 \
    -storetype PKCS12 -storepass standin
rm standin.pem
