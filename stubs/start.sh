#!/usr/bin/env bash
# Starts SteveGPT on the stand-ins (build first with mvn -B verify): the OpenAI stand-in in the background,
# the stand-in Minecraft server in the foreground in run/, with the plug-in jar in run/plugins/.
# Type console lines (see the README); stop, or the end of input, stops both.
set -e
cd "$(dirname "$0")/.."
PORT=${OPENAI_STANDIN_PORT:-8443}
KEY=${OPENAI_STANDIN_KEY:-sk-standin}
SERVER_JAR=$PWD/stubs/target/stubs-1.0-server.jar
mkdir -p run/plugins
cp SteveGPT/target/SteveGPT.jar run/plugins/
cd run
if [ ! -f standin.p12 ]; then
  keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
    -ext SAN=dns:localhost -keystore standin.p12 -storetype PKCS12 -storepass changeit -keypass changeit
fi
if [ ! -f plugins/SteveGPT/config.yml ]; then
  mkdir -p plugins/SteveGPT
  printf 'general:\n  ai:\n    key: %s\n    apiDomain: localhost:%s\n' "$KEY" "$PORT" > plugins/SteveGPT/config.yml
fi
java -cp "$SERVER_JAR" standin.OpenAiStandIn "$PORT" standin.p12 changeit "$KEY" &
OPENAI=$!
trap 'kill $OPENAI 2>/dev/null' EXIT
sleep 1
java -Djavax.net.ssl.trustStore=standin.p12 -Djavax.net.ssl.trustStorePassword=changeit -jar "$SERVER_JAR"
