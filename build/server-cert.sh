#!/bin/sh
# Makes what reaching the stand-in tracking server needs, once per target folder: its TLS key and
# certificate for both of the app's host names (server.jks), a trust store holding that
# certificate (trust.jks), and a hosts file that maps both names to this machine (hosts).
set -e
target=$1
mkdir -p "$target"
if [ ! -f "$target/server.jks" ]; then
  keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=mobile.tracking.example" -ext "SAN=dns:mobile.tracking.example,dns:proxy1.tracking.example" \
    -keystore "$target/server.jks" -storetype JKS -storepass changeit -keypass changeit
  keytool -exportcert -noprompt -alias server -keystore "$target/server.jks" -storepass changeit \
    -file "$target/server.cer"
  rm -f "$target/trust.jks"
  keytool -importcert -noprompt -alias server -file "$target/server.cer" \
    -keystore "$target/trust.jks" -storetype JKS -storepass changeit
fi
printf '127.0.0.1 mobile.tracking.example proxy1.tracking.example\n' > "$target/hosts"
