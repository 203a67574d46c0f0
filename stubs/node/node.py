#!/usr/bin/env python3
"""Stand-in for the chain node (a host program, not rebuilt here).

Serves a small chain from the JSON files in data/ over HTTP on 127.0.0.1. After the recorded
blocks the chain goes on as a live one does, with an empty block every 10 s from the start, so
its height keeps rising.
  /status                    latest_block_height = the highest block in data/block, plus the
                             empty blocks made since the start
  /genesis                   data/genesis.json
  /block?height=H            data/block/H.json, or an empty block after the recorded ones
  /block_results?height=H    data/block_results/H.json, or no results for an empty block
  /abci_query?path="P"       data/abci.json[P], Base64-encoded into result.response.value;
                             an unknown path answers an empty value
The raw double quotes the program sends in path="..." are accepted as they are.
Usage: node.py [port] [data folder]
"""
import base64
import hashlib
import json
import os
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 26657
DATA = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
START = time.time()
BLOCK_SECONDS = 10


def load(*parts):
    path = os.path.join(DATA, *parts)
    if not os.path.isfile(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def heights(folder):
    path = os.path.join(DATA, folder)
    return sorted(int(n[:-5]) for n in os.listdir(path) if n.endswith(".json")) if os.path.isdir(path) else []


def rpc(result):
    return {"jsonrpc": "2.0", "id": "", "result": result}


def latest(known):
    return (known[-1] if known else 0) + int((time.time() - START) // BLOCK_SECONDS)


def block_hash(height):
    return hashlib.sha256(("block:%d" % height).encode()).hexdigest().upper()


def empty(route, height, last):
    """An empty block made from the last recorded one (last), or its results."""
    if route == "/block_results":
        return rpc({"height": str(height), "results": {"DeliverTx": [], "EndBlock": {}}})
    body = load("block", "%d.json" % last)
    result = body["result"]
    made = datetime.fromtimestamp(START + (height - last) * BLOCK_SECONDS, timezone.utc)
    for header in (result["block_meta"]["header"], result["block"]["header"]):
        header.update(height=str(height), time=made.strftime("%Y-%m-%dT%H:%M:%S.000000000Z"), num_txs="0",
                      last_fee="0", last_mining="0", last_block_id={"hash": block_hash(height - 1)})
    result["block_meta"]["block_id"]["hash"] = block_hash(height)
    result["block"]["data"]["txs"] = []
    return body


def answer(route, query):
    if route == "/status":
        return rpc({"sync_info": {"latest_block_height": str(latest(heights("block")))}})
    if route == "/genesis":
        return rpc({"genesis": load("genesis.json")})
    if route in ("/block", "/block_results"):
        height = query.get("height", [""])[0]
        body = load(route[1:], height + ".json") if height.isdigit() else None
        known = heights("block")
        if body is None and height.isdigit() and known and known[-1] < int(height) <= latest(known):
            body = empty(route, int(height), known[-1])
        return body if body is not None else {"jsonrpc": "2.0", "id": "", "error": {"code": -32603, "message": "no block at height " + height}}
    if route == "/abci_query":
        path = query.get("path", [""])[0].strip('"')
        value = (load("abci.json") or {}).get(path)
        encoded = "" if value is None else base64.b64encode(json.dumps(value).encode()).decode()
        return rpc({"response": {"code": 0 if value is not None else 1, "value": encoded}})
    return None


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        body = answer(url.path, parse_qs(unquote(url.query)))
        data = json.dumps(body if body is not None else {"error": "unknown route"}).encode()
        self.send_response(200 if body is not None else 404)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
