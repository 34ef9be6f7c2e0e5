#!/usr/bin/env bash
# Installs (from Debian's packages) and starts on this machine what the program and its tests need:
# PostgreSQL (databases cloudt and cloudt_ds2 for the second data source, user cloudt/cloudt), Redis and RocketMQ 4.9.4
# (name server 127.0.0.1:9876, broker 10911). Extra Maven arguments (e.g. -Dmaven.repo.local=...) can be given in MVN_ARGS.
set -euo pipefail
cd "$(dirname "$0")/.."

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
# 程序的各连接池及测试中的第二个实例需要的连接多于默认的100
if [ "$(su postgres -c "psql -qtAc 'SHOW max_connections'")" -lt 300 ]; then
  su postgres -c "psql -qc 'ALTER SYSTEM SET max_connections = 300'"
  service postgresql restart >/dev/null
  for _ in $(seq 1 30); do pg_isready -h 127.0.0.1 -q && break; sleep 1; done
fi
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='cloudt'\"" | grep -q 1 \
  || su postgres -c "psql -qc \"CREATE ROLE cloudt LOGIN SUPERUSER PASSWORD 'cloudt'\""
for db in cloudt cloudt_ds2; do
  su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1 \
    || su postgres -c "psql -qc 'CREATE DATABASE $db OWNER cloudt'"
done

for _ in $(seq 1 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
# RocketMQ：name server与broker各为一个java进程，jar由Maven下载到scripts/rocketmq/target/lib，存储与日志在临时目录
port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { # 日志文件 期望的内容
  for _ in $(seq 1 90); do grep -q "$2" "$1" 2>/dev/null && return 0; sleep 1; done
  echo "RocketMQ did not start, see $1" >&2; cat "$1" >&2; return 1
}
if ! port_open 9876 || ! port_open 10911; then
  rmq_lib="$PWD/scripts/rocketmq/target/lib"
  if [ ! -f "$rmq_lib/rocketmq-broker-4.9.4.jar" ]; then
    mvn -B -q ${MVN_ARGS:-} -f scripts/rocketmq/pom.xml dependency:copy-dependencies -DoutputDirectory="$rmq_lib"
  fi
  rmq_dir="${TMPDIR:-/tmp}/cloudt-rocketmq"
  mkdir -p "$rmq_dir/logs" "$rmq_dir/store" "$rmq_dir/namesrv"
  export ROCKETMQ_HOME="$PWD/scripts/rocketmq" ROCKETMQ_LOG_DIR="$rmq_dir/logs"
  rmq_java=(java -cp "$rmq_lib/*" -Drocketmq.client.logRoot="$rmq_dir/logs" -Duser.home="$rmq_dir"
    --add-opens java.base/java.nio=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED
    --add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/jdk.internal.ref=ALL-UNNAMED)
  if ! port_open 9876; then
    printf 'listenPort=9876\nkvConfigPath=%s/namesrv/kvConfig.json\nconfigStorePath=%s/namesrv/namesrv.properties\n' \
      "$rmq_dir" "$rmq_dir" > "$rmq_dir/namesrv.conf"
    setsid nohup "${rmq_java[@]}" -Xms128m -Xmx256m org.apache.rocketmq.namesrv.NamesrvStartup -c "$rmq_dir/namesrv.conf" \
      > "$rmq_dir/logs/namesrv.out" 2>&1 < /dev/null &
    echo $! > "$rmq_dir/namesrv.pid"
    wait_for "$rmq_dir/logs/namesrv.out" "boot success"
  fi
  if ! port_open 10911; then
    cat > "$rmq_dir/broker.conf" <<CONF
brokerClusterName=DefaultCluster
brokerName=cloudt-broker
brokerId=0
namesrvAddr=127.0.0.1:9876
brokerIP1=127.0.0.1
listenPort=10911
autoCreateTopicEnable=true
autoCreateSubscriptionGroup=true
storePathRootDir=$rmq_dir/store
storePathCommitLog=$rmq_dir/store/commitlog
mappedFileSizeCommitLog=67108864
flushDiskType=ASYNC_FLUSH
waitTimeMillsInSendQueue=1000
CONF
    setsid nohup "${rmq_java[@]}" -Xms256m -Xmx512m org.apache.rocketmq.broker.BrokerStartup -c "$rmq_dir/broker.conf" \
      > "$rmq_dir/logs/broker.out" 2>&1 < /dev/null &
    echo $! > "$rmq_dir/broker.pid"
    wait_for "$rmq_dir/logs/broker.out" "boot success"
  fi
fi

echo "services ready: PostgreSQL 127.0.0.1:5432/cloudt, Redis 127.0.0.1:6379, RocketMQ name server 127.0.0.1:9876"
