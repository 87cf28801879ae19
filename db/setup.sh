#!/bin/bash
# Installs PostgreSQL when it is missing, starts it, and creates the database xam (role xam, password xam)
# anew with the REST layer's table, the engine stand-in's tables and the example data.
set -e
cd "$(dirname "$0")/.."
if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
service postgresql start
su postgres -c "PGOPTIONS=\"-c client_min_messages=warning\" psql -q -v ON_ERROR_STOP=1" <<'SQL'
drop database if exists xam with (force);
drop role if exists xam;
create role xam login password 'xam';
create database xam owner xam;
SQL
for f in src/main/sql/xam_api_def.sql stubs/sql/xam.sql src/main/sql/example.sql; do
    PGPASSWORD=xam PGOPTIONS="-c client_min_messages=warning" psql -q -o /dev/null -v ON_ERROR_STOP=1 -h localhost -U xam -d xam -f "$f"
done
