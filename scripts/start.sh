#!/usr/bin/env bash
# Starts the example program (port 8080, or $PORT) with the services it needs.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q install -DskipTests
mvn -B -q -f example/pom.xml package -DskipTests
exec java -jar example/target/cloudt-boot-example-3.3.0.jar "$@"
