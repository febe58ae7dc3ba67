#!/usr/bin/env bash
# Runs the plug-in inside Keycloak 23.0.7 with its stand-ins: the MongoDB stand-in (stubs/MongoStandIn.java,
# seeded from stubs/seed-users.json) and GreenMail as the mail server. The demo realm (stubs/demo-realm.json)
# is imported at start. Ctrl-C stops all three.
set -euo pipefail
cd "$(dirname "$0")/.."

KC_VERSION=23.0.7
GREENMAIL_VERSION=2.1.13
KC_PORT=${KC_PORT:-8080}
MAIL_API_PORT=${MAIL_API_PORT:-8025}
KC_HOME=target/keycloak-$KC_VERSION

mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
if [ ! -d "$KC_HOME" ]; then
  mvn -B -q dependency:copy -Dartifact=org.keycloak:keycloak-quarkus-dist:$KC_VERSION:tar.gz -DoutputDirectory=target
  tar xzf target/keycloak-quarkus-dist-$KC_VERSION.tar.gz -C target
fi
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:$GREENMAIL_VERSION -DoutputDirectory=target
cp target/userfederationservice.jar "$KC_HOME/providers/"
mkdir -p "$KC_HOME/data/import"
cp stubs/demo-realm.json "$KC_HOME/data/import/"

trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT

java -cp "target/classes:$(cat target/classpath.txt)" stubs/MongoStandIn.java stubs/seed-users.json &
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled \
     -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="$MAIL_API_PORT" \
     -jar target/greenmail-standalone-$GREENMAIL_VERSION.jar &
KEYCLOAK_ADMIN=admin KEYCLOAK_ADMIN_PASSWORD=admin \
  "$KC_HOME/bin/kc.sh" start-dev --http-port "$KC_PORT" --import-realm &

echo "MongoDB stand-in: mongodb://localhost:27017 | SMTP: localhost:3025, POP3: localhost:3110," \
     "mail API: http://localhost:$MAIL_API_PORT | Keycloak: http://localhost:$KC_PORT (admin/admin, realm demo)"
wait
