#!/usr/bin/env bash
# Stand-in hosts for the job and its tests, all on this machine (127.0.0.1):
#  - MySQL  -> Debian's MariaDB with the binlog on (ROW, FULL), database cdc_demo with tenant_organizations,
#              and the job's user cdc/cdc (also @localhost: MariaDB's anonymous localhost user would win otherwise);
#  - Redis  -> Debian's redis-server on 6379;
#  - Kafka  -> the real broker from Maven Central (kafka/pom.xml), one KRaft node on 9092.
# Installs what is missing (apt-get, Maven), starts what is not running; safe to run again.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
root=$(cd "$here/.." && pwd)
data=${CDC_HOSTS_DATA:-/tmp/cdc-hosts}
mkdir -p "$data"

wait_port() { # port, name
    for _ in $(seq 1 120); do
        if (echo > "/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return 0; fi
        sleep 1
    done
    echo "$2 did not open port $1" >&2
    exit 1
}

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi

# MariaDB with the binlog that Flink CDC reads
cat > /etc/mysql/mariadb.conf.d/99-cdc.cnf <<'CNF'
[mysqld]
server_id        = 1
log_bin          = mysql-bin
binlog_format    = ROW
binlog_row_image = FULL
bind-address     = 127.0.0.1
CNF
if ! mysqladmin ping --silent >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe >"$data/mariadb.log" 2>&1 &)
    for _ in $(seq 1 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS cdc_demo;
CREATE USER IF NOT EXISTS 'cdc'@'%' IDENTIFIED BY 'cdc';
CREATE USER IF NOT EXISTS 'cdc'@'localhost' IDENTIFIED BY 'cdc';
GRANT SELECT, RELOAD, SHOW DATABASES, LOCK TABLES, REPLICATION SLAVE, REPLICATION CLIENT ON *.* TO 'cdc'@'%', 'cdc'@'localhost';
GRANT ALL PRIVILEGES ON cdc_demo.* TO 'cdc'@'%', 'cdc'@'localhost';
FLUSH PRIVILEGES;
SQL
mysql -uroot cdc_demo < "$root/001_task/src/main/resources/schema.sql"

# Redis
if ! redis-cli ping >/dev/null 2>&1; then
    redis-server --port 6379 --bind 127.0.0.1 --daemonize yes --logfile "$data/redis.log" --dir "$data"
fi

# Kafka (KRaft, one node)
if ! (echo > /dev/tcp/127.0.0.1/9092) 2>/dev/null; then
    mvn -B -q -f "$here/kafka/pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/kafka.classpath"
    cp=$(cat "$data/kafka.classpath")
    cat > "$data/kafka.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$data/kafka-logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    java -cp "$cp" kafka.tools.StorageTool format --ignore-formatted -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
        -c "$data/kafka.properties" >/dev/null
    (nohup java -Xmx512m -cp "$cp" kafka.Kafka "$data/kafka.properties" >"$data/kafka.log" 2>&1 &)
fi
wait_port 3306 MariaDB
wait_port 6379 Redis
wait_port 9092 Kafka
echo "hosts up: MariaDB 127.0.0.1:3306, Redis 127.0.0.1:6379, Kafka 127.0.0.1:9092"
