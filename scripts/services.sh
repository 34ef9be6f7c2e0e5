#!/usr/bin/env bash
# Installs (from Debian's packages) and starts on this machine what the program and its tests need:
# PostgreSQL (databases cloudt and cloudt_ds2 for the second data source, user cloudt/cloudt) and Redis.
set -euo pipefail

need=()
command -v redis-server >/dev/null 2>&1 || need+=(redis-server)
[ -x /usr/lib/postgresql/15/bin/postgres ] || need+=(postgresql)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${need[@]}" >/dev/null
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --save '' --appendonly no
fi

if ! pg_isready -h 127.0.0.1 -q; then
  service postgresql start >/dev/null
  for _ in $(seq 1 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='cloudt'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE ROLE cloudt LOGIN SUPERUSER PASSWORD 'cloudt'\""
for db in cloudt cloudt_ds2; do
  su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 \
    || su postgres -c "psql -qc 'CREATE DATABASE $db OWNER cloudt'"
done

for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
echo "services ready: PostgreSQL 127.0.0.1:5432/cloudt, Redis 127.0.0.1:6379"
