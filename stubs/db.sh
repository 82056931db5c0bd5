#!/usr/bin/env bash
# Stand-in databases: installs (where missing) and starts PostgreSQL, which stands in for the
# Oracle database, and MariaDB, for the MySQL one, on localhost; creates the database "payment"
# and its user "payment" (password "payment") in each, and loads the schema and the example's
# data. Run as root; safe to run twice.
set -euo pipefail
export PGOPTIONS=--client-min-messages=warning
top=$(cd "$(dirname "$0")/.." && pwd)
db="$top/payment/src/main/resources/db"

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1 || ! command -v mariadbd >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql mariadb-server >/dev/null
fi

# PostgreSQL refuses root: pg_ctlcluster runs it as the postgres user.
read -r pg_version pg_cluster _ < <(pg_lsclusters -h | head -n 1) || true
if [ -z "${pg_version:-}" ]; then
    pg_version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
    pg_cluster=main
    pg_createcluster "$pg_version" "$pg_cluster" >/dev/null
fi
pg_ctlcluster "$pg_version" "$pg_cluster" status >/dev/null 2>&1 || pg_ctlcluster "$pg_version" "$pg_cluster" start
as_postgres() { su postgres -s /bin/sh -c "cd / && psql -q -v ON_ERROR_STOP=1 $*"; }
as_postgres "-tc \"SELECT 1 FROM pg_roles WHERE rolname = 'payment'\"" | grep -q 1 \
    || as_postgres "-c \"CREATE ROLE payment LOGIN PASSWORD 'payment'\""
as_postgres "-tc \"SELECT 1 FROM pg_database WHERE datname = 'payment'\"" | grep -q 1 \
    || as_postgres "-c \"CREATE DATABASE payment OWNER payment\""
for f in "$db/postgresql.sql" "$top/example/src/main/resources/example-postgresql.sql"; do
    PGPASSWORD=payment psql -q -h localhost -U payment -d payment -v ON_ERROR_STOP=1 -f "$f" >/dev/null
done

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql >/dev/null
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    setsid mariadbd --user=mysql --bind-address=127.0.0.1 >/var/log/mariadbd-standin.log 2>&1 < /dev/null &
    for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS payment;
    CREATE USER IF NOT EXISTS 'payment'@'localhost' IDENTIFIED BY 'payment';
    CREATE USER IF NOT EXISTS 'payment'@'127.0.0.1' IDENTIFIED BY 'payment';
    GRANT ALL ON payment.* TO 'payment'@'localhost';
    GRANT ALL ON payment.* TO 'payment'@'127.0.0.1';"
mariadb payment < "$db/mariadb.sql"
echo "db.sh: PostgreSQL $pg_version and MariaDB are up with the payment schema"
