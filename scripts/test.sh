#!/usr/bin/env bash
# Builds the framework and the example program and runs every test.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B install
mvn -B -f example/pom.xml verify
