#!/bin/bash
# Makes the stand-in backend's TLS key (target/tls/server.p12) and the tests' trust store
# (target/tls/truststore.p12) for the names in stubs/hosts. Run from the project dir.
set -e
[ -f target/tls/truststore.p12 ] && exit 0
mkdir -p target/tls
rm -f target/tls/server.p12 target/tls/server.crt
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) if ($i != "localhost") printf "%sdns:%s", (n++ ? "," : ""), $i }' stubs/hosts)
keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -storetype PKCS12 -keystore target/tls/server.p12 \
  -storepass changeit -validity 3650 -dname CN=api.shop.example -ext "SAN=$san"
keytool -exportcert -rfc -alias server -keystore target/tls/server.p12 -storepass changeit -file target/tls/server.crt
keytool -importcert -noprompt -alias server -file target/tls/server.crt -storetype PKCS12 \
  -keystore target/tls/truststore.p12 -storepass changeit
