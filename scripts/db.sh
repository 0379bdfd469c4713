#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages if absent, starts it, and creates the role and the
# database of the program if absent, makes or updates the tables from the Hibernate mappings (as
# the program does when it starts) and adds the first user (seed.sql).
set -e
DB=${AAN_DB:-aan}; ROLE=${AAN_DB_USER:-aan}; PASS=${AAN_DB_PASSWORD:-aan}
if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
if ! pg_lsclusters -h | grep -q online; then
  pg_lsclusters -h | grep -q . || pg_createcluster "$(ls /usr/lib/postgresql | sort -n | tail -1)" main
  pg_ctlcluster "$(pg_lsclusters -h | head -1 | cut -d' ' -f1)" main start
fi
psql_() { su postgres -c "psql -qtA -c \"$1\""; }
[ "$(psql_ "SELECT 1 FROM pg_roles WHERE rolname='$ROLE'")" = 1 ] || psql_ "CREATE ROLE $ROLE LOGIN PASSWORD '$PASS'"
[ "$(psql_ "SELECT 1 FROM pg_database WHERE datname='$DB'")" = 1 ] || psql_ "CREATE DATABASE $DB OWNER $ROLE"
cd "$(dirname "$0")/.."
mvn -q -B -ntp compile exec:java -Dexec.mainClass=org.hibernate.tool.hbm2ddl.SchemaUpdate -Dexec.args=--config=/hibernate.cfg.xml
for f in scripts/seed*.sql; do PGPASSWORD=$PASS psql -q -h localhost -U "$ROLE" -d "$DB" -v ON_ERROR_STOP=1 -f "$f"; done
echo "database $DB ready on localhost:5432"
