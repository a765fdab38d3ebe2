#!/usr/bin/env bash
# Starts a throw-away MariaDB with TLS for the MySQL sync tests: 127.0.0.1:$MARIADB_PORT (3306),
# user billkaro_test / billkaro_test_pw with every privilege. Installs mariadb-server when it is
# missing (needs root). Does nothing when the server already answers. Stop it with:
#   kill "$(cat ${MARIADB_DIR:-/tmp/billkaro-mariadb}/mysqld.pid)"
set -euo pipefail
PORT=${MARIADB_PORT:-3306}
DIR=${MARIADB_DIR:-/tmp/billkaro-mariadb}
SOCK=$DIR/mysqld.sock

if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server openssl >/dev/null
fi
PATH=$PATH:/usr/sbin

if [ -S "$SOCK" ] && mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1; then
    echo "MariaDB already running on 127.0.0.1:$PORT"; exit 0
fi

mkdir -p "$DIR"
if [ ! -f "$DIR/server-cert.pem" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=127.0.0.1" \
        -keyout "$DIR/server-key.pem" -out "$DIR/server-cert.pem" 2>/dev/null
fi
cat > "$DIR/my.cnf" <<CNF
[mysqld]
user=mysql
datadir=$DIR/data
socket=$SOCK
pid-file=$DIR/mysqld.pid
log-error=$DIR/error.log
port=$PORT
bind-address=127.0.0.1
skip-name-resolve
ssl_cert=$DIR/server-cert.pem
ssl_key=$DIR/server-key.pem
CNF
chown -R mysql:mysql "$DIR"

if [ ! -d "$DIR/data/mysql" ]; then
    mariadb-install-db --defaults-file="$DIR/my.cnf" --auth-root-authentication-method=socket >/dev/null
fi
nohup mariadbd --defaults-file="$DIR/my.cnf" >/dev/null 2>&1 &
for _ in $(seq 1 60); do
    mariadb-admin --socket="$SOCK" ping >/dev/null 2>&1 && break
    sleep 1
done
mariadb --socket="$SOCK" -e "
    CREATE USER IF NOT EXISTS 'billkaro_test'@'%' IDENTIFIED BY 'billkaro_test_pw';
    GRANT ALL PRIVILEGES ON *.* TO 'billkaro_test'@'%';
    FLUSH PRIVILEGES;"
echo "MariaDB with TLS on 127.0.0.1:$PORT ($(mariadb --socket="$SOCK" -N -e "SHOW VARIABLES LIKE 'have_ssl'" | cut -f2))"
