#!/usr/bin/env python3
"""Stand-in for the downloader that feeds this program (another program, not rebuilt here).

It reads the chain from the node stand-in and talks to Redis (redis-cli) and RabbitMQ
(amqp-publish) as the downloader does, with the Redis key names of application.properties.

  feeder.py feed [FROM [TO]]   for each height the node has (or FROM..TO): adds it to the block and
                               receipt task sets, publishes <height>@@&&@@<body of /block?height=H>
                               to valrirex_block_queue and <height>@@&&@@<body of
                               /block_results?height=H> to valrirex_receipt_queue, then sets the
                               downloaded heights
  feeder.py balances           for each member of the Redis account-balance sets (redisAddress,
                               redisAddressS3): asks the node for that address's balance of that
                               token and publishes {"address", "token", "balance"} (the node's
                               Base64 value, or "0" when it has none) to valrirex_balance_queue,
                               respectively valrirex_balance_address_queue, then removes the member
  feeder.py retry              takes the heights out of the block and receipt exception sets
                               (redisExceptionPushBlock, redisExceptionPushReceipt) and publishes
                               each one's block, respectively block results, again
Options: --node URL (http://127.0.0.1:26657), --redis-db N (0), --settings FILE
"""
import argparse
import json
import os
import subprocess
import urllib.request

HERE = os.path.dirname(os.path.abspath(__file__))
BLOCK_QUEUE = "valrirex_block_queue"
RECEIPT_QUEUE = "valrirex_receipt_queue"
BALANCE_QUEUES = (("redisAddress", "valrirex_balance_queue"), ("redisAddressS3", "valrirex_balance_address_queue"))


def settings(path):
    keys = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line.startswith("valrirex.configure.") and "=" in line:
                name, value = line.strip().split("=", 1)
                keys[name[len("valrirex.configure."):]] = value
    return keys


class Feeder:
    def __init__(self, args):
        self.node = args.node.rstrip("/")
        self.db = str(args.redis_db)
        self.keys = settings(args.settings)

    def get(self, path):
        with urllib.request.urlopen(self.node + path, timeout=30) as answer:
            return answer.read().decode("utf-8")

    def redis(self, *command):
        # --raw prints one blank line for an empty set: that line is no member
        return [line for line in subprocess.run(["redis-cli", "-h", "127.0.0.1", "-n", self.db, "--raw", *command],
                                                check=True, capture_output=True, text=True).stdout.splitlines() if line]

    def publish(self, queue, body):
        subprocess.run(["amqp-publish", "-s", "127.0.0.1", "-r", queue, "-p", "-C", "text/plain", "-E", "UTF-8",
                        "-b", body], check=True)

    def latest(self):
        return int(json.loads(self.get("/status"))["result"]["sync_info"]["latest_block_height"])

    def send(self, height, task_key, queue, route):
        self.redis("SADD", self.keys[task_key], str(height))
        self.publish(queue, "%d@@&&@@%s" % (height, self.get("%s?height=%d" % (route, height))))

    def feed(self, first, last):
        for height in range(first, last + 1):
            self.send(height, "redisBlockQueue", BLOCK_QUEUE, "/block")
            self.send(height, "redisReceiptQueue", RECEIPT_QUEUE, "/block_results")
            print("fed", height)
        for key in ("redisBlockHeight", "redisReceiptHeight", "redisDownReceiptHeight", "lastHeight"):
            self.redis("SET", self.keys[key], str(last))

    def retry(self):
        for key, task_key, queue, route in (("redisExceptionPushBlock", "redisBlockQueue", BLOCK_QUEUE, "/block"),
                                            ("redisExceptionPushReceipt", "redisReceiptQueue", RECEIPT_QUEUE, "/block_results")):
            for height in self.redis("ZRANGE", self.keys[key], "0", "-1"):
                self.redis("ZREM", self.keys[key], height)
                self.send(int(height), task_key, queue, route)
                print("retried", route[1:], height)

    def balances(self):
        for key, queue in BALANCE_QUEUES:
            for member in self.redis("SMEMBERS", self.keys[key]):
                request = json.loads(member)
                path = '/abci_query?path="/account/ex/%s/token/%s"' % (request["address"], request["token"])
                value = json.loads(self.get(path.replace('"', "%22")))["result"]["response"]["value"]
                self.publish(queue, json.dumps({"address": request["address"], "token": request["token"], "balance": value or "0"}))
                self.redis("SREM", self.keys[key], member)
                print("balance", request["address"], request["token"])


def main():
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("step", choices=["feed", "retry", "balances"])
    parser.add_argument("range", nargs="*", type=int)
    parser.add_argument("--node", default="http://127.0.0.1:26657")
    parser.add_argument("--redis-db", default=0, type=int)
    parser.add_argument("--settings", default=os.path.join(HERE, "..", "src", "main", "resources", "application.properties"))
    args = parser.parse_args()
    feeder = Feeder(args)
    if args.step == "feed":
        first = args.range[0] if args.range else 1
        last = args.range[1] if len(args.range) > 1 else feeder.latest()
        feeder.feed(first, last)
    elif args.step == "retry":
        feeder.retry()
    elif args.step == "balances":
        feeder.balances()


if __name__ == "__main__":
    main()
