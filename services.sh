#!/usr/bin/env bash
# Installs (with apt-get, when missing) and starts what the program needs on this machine:
# Redis and RabbitMQ from Debian's packages, and the stand-ins in stubs/ for the MongoDB server
# (127.0.0.1:27017) and the chain node (127.0.0.1:26657). Each one is started only when it does
# not answer yet; the script returns once all of them answer. Logs go to target/services/.
set -e
cd "$(dirname "$0")"
logs=target/services
mkdir -p "$logs"

missing=()
command -v redis-server >/dev/null || missing+=(redis-server)
command -v rabbitmq-server >/dev/null || missing+=(rabbitmq-server)
command -v amqp-publish >/dev/null || missing+=(amqp-tools)
command -v python3 >/dev/null || missing+=(python3)
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq "${missing[@]}" >"$logs/apt.log"
fi

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

wait_for() {
    local name=$1; shift
    for _ in $(seq 1 180); do
        if "$@" >/dev/null 2>&1; then echo "$name answers"; return 0; fi
        sleep 1
    done
    echo "$name did not start, see $logs" >&2
    return 1
}

if ! port_open 6379; then
    redis-server --daemonize yes --bind 127.0.0.1 --save '' --appendonly no --logfile "$PWD/$logs/redis.log"
fi
wait_for Redis redis-cli -h 127.0.0.1 ping

if ! port_open 5672; then
    rabbitmq-server -detached >"$logs/rabbitmq.log" 2>&1
    rabbitmqctl await_startup >>"$logs/rabbitmq.log" 2>&1 || true
fi
wait_for RabbitMQ port_open 5672

if ! port_open 27017; then
    mvn -q -B -f stubs/mongo/pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$logs/mongo.cp" >"$logs/mongo-build.log" 2>&1
    nohup java -cp "$(cat "$logs/mongo.cp")" stubs/mongo/MongoStandIn.java >"$logs/mongo.log" 2>&1 &
fi
wait_for "MongoDB stand-in" port_open 27017

if ! port_open 26657; then
    nohup python3 stubs/node/node.py 26657 >"$logs/node.log" 2>&1 &
fi
wait_for "node stand-in" port_open 26657
