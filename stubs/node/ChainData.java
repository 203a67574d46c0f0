// Writes the node stand-in's data files (data/): a small chain with its genesis, blocks, block
// results and ABCI values, holding transactions encoded as the chain encodes them.
// Usage: java -cp <the program's classpath> ChainData.java <data folder>
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.bitcoinj.core.Base58;
import org.bouncycastle.crypto.digests.RIPEMD160Digest;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.ethereum.util.RLP;

public class ChainData {

    static final String CHAIN_ID = "devtest";

    static File out;
    static JSONObject abci = new JSONObject(true);

    // accounts: the sender's address comes from the chain id and its public key
    static final String ALICE = address("alice");
    static final String BOB = address("bob");
    static final String CAROL = address("carol");
    static final String OWNER = address("owner");
    static final String NODE1 = address("node-1");
    static final String NODE2 = address("node-2");
    static final String R_FUND = address("r-fund");
    static final String BB_FUND = address("bb-fund");
    static final String BT_FUND = address("bt-fund");
    static final String MINER = address("miner");
    // contracts
    static final String TOKEN_BASIC = address("contract:token-basic");
    static final String TOKEN_ISSUE = address("contract:token-issue");
    static final String NEW_TOKEN = address("contract:newtoken");
    static final String DICE = address("contract:dice");
    static final String BYB = address("contract:byb");

    public static void main(String[] args) throws Exception {
        out = new File(args.length > 0 ? args[0] : "data");
        new File(out, "block").mkdirs();
        new File(out, "block_results").mkdirs();
        genesis();
        blocks();
        accounts();
        write("abci.json", abci);
        System.out.println("contractAddress=" + TOKEN_BASIC + " lastMiningAccountAddress=" + MINER + " bybContractAddress=" + BYB);
    }

    static void genesis() throws Exception {
        JSONObject tokenBasic = contract("token-basic", TOKEN_BASIC, OWNER,
                method("Transfer(types.Address,bn.Number)", 500),
                method("SetGasPrice(int64)", 2000),
                method("AddSupply(bn.Number)", 2000),
                method("Burn(bn.Number)", 2000),
                method("SetOwner(types.Address)", 2000));
        JSONObject tokenIssue = contract("token-issue", TOKEN_ISSUE, OWNER,
                method("NewToken(string,string,bn.Number,bool,bool,int64)types.Address", 20000));
        JSONObject appState = new JSONObject(true);
        appState.put("contracts", array(tokenBasic, tokenIssue));
        appState.put("rewardStrategy", array(
                strategy("validators", "20.00", ""),
                strategy("r-fund", "40.00", R_FUND),
                strategy("bb-fund", "20.00", BB_FUND),
                strategy("bt-fund", "20.00", BT_FUND)));
        JSONObject genesis = new JSONObject(true);
        genesis.put("genesis_time", "2026-12-01T00:00:00.000000000Z");
        genesis.put("chain_id", CHAIN_ID);
        genesis.put("validators", array(validator("node-1", NODE1), validator("node-2", NODE2)));
        genesis.put("app_state", appState);
        write("genesis.json", genesis);

        abci.put("/token/" + TOKEN_BASIC, token("token-basic", TOKEN_BASIC, OWNER, "DTC", "5000000000000000000", false, false));
        abci.put("/contract/" + TOKEN_BASIC, object("address", TOKEN_BASIC, "owner", OWNER, "name", "token-basic",
                "version", "1.0", "methods", tokenBasic.getJSONArray("methods"), "chainVersion", 2));
        abci.put("/contract/" + NEW_TOKEN, object("address", NEW_TOKEN, "owner", ALICE, "name", "newtoken",
                "version", "1.0", "methods", tokenBasic.getJSONArray("methods"), "chainVersion", 2));
        abci.put("/contract/" + TOKEN_ISSUE, object("address", TOKEN_ISSUE, "owner", OWNER, "name", "token-issue",
                "version", "1.0", "methods", tokenIssue.getJSONArray("methods"), "chainVersion", 2));
        abci.put("/contract/" + DICE, object("address", DICE, "account", address("account:dice"), "owner", CAROL,
                "name", "dice", "version", "1.0", "codeHash", hex(sha256(utf8("dice"), 32)), "effectHeight", 1, "loseHeight", 0,
                "keyPrefix", "/dice", "methods", array(method("Bet(smc.Address,big.Int)smc.Error", 3000),
                        method("Settle(uint64)smc.Error", 3000)),
                "interfaces", array(method("Odds()uint64", 500)), "mine", null, "token", "", "orgID", "orgDice", "chainVersion", 1));
        abci.put("/token/" + NEW_TOKEN, token("newtoken", NEW_TOKEN, ALICE, "NTK", "1000000000000000", true, true));
    }

    static void blocks() throws Exception {
        // 1: a v1 transfer with v1 receipt tags (numeric keys), and a lastMining reward
        String tx1 = v1("alice", 1, TOKEN_BASIC, "Transfer(smc.Address,big.Int)smc.Error", utf8(BOB), number(1500000000L));
        block(1, NODE1, "2500000000", tx1);
        results(1, deliver(tx1, "200", 1250000, null,
                tag("0", "transfer", TOKEN_BASIC, transfer(TOKEN_BASIC, ALICE, BOB, 1500000000L)),
                tag("1", "transfer", TOKEN_BASIC, transfer(TOKEN_BASIC, ALICE, R_FUND, 500000L)),
                tag("2", "fee", TOKEN_BASIC, fee(ALICE, 1250000L))));

        // 2: a v2 transaction with two calls, and v2 receipt tags (keys /line/num/name)
        String tx2 = v2("alice", 2,
                call(TOKEN_BASIC, "Transfer(types.Address,bn.Number)", rlp(utf8(CAROL)), rlp(number(2000000000L))),
                call(TOKEN_BASIC, "SetGasPrice(int64)", rlp(number(3000))));
        block(2, NODE2, "0", tx2);
        results(2, deliver(tx2, "200", 2500000, null,
                tag("/0/0/std::transfer", "std::transfer", TOKEN_BASIC, transfer(TOKEN_BASIC, ALICE, CAROL, 2000000000L)),
                tag("/0/1/transferFee", "transferFee", TOKEN_BASIC, transfer(TOKEN_BASIC, ALICE, R_FUND, 1000000L)),
                tag("/0/2/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1500000L)),
                tag("/1/0/std::setGasPrice", "std::setGasPrice", TOKEN_BASIC, object("token", TOKEN_BASIC, "gasPrice", 3000)),
                tag("/1/1/std::transfer", "std::transfer", TOKEN_BASIC, transfer(TOKEN_BASIC, ALICE, BT_FUND, 500000L)),
                tag("/1/2/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1000000L))));

        // 3: a v1 newToken; its DeliverTx data and its newToken tag name the new token
        String tx3 = v1("alice", 3, TOKEN_ISSUE, "NewToken(string,string,big.Int,bool,bool,uint64)(smc.Address,smc.Error)",
                utf8("newtoken"), utf8("NTK"), number(1000000000000000L), new byte[]{1}, new byte[]{1}, number(2500));
        block(3, NODE1, "0", tx3);
        results(3, deliver(tx3, "200", 5000000, NEW_TOKEN,
                tag("/0/0/newToken", "newToken", TOKEN_ISSUE, object("tokenAddress", NEW_TOKEN, "accountAddress", ALICE,
                        "name", "newtoken", "symbol", "NTK", "totalSupply", 1000000000000000L, "addSupplyEnabled", true,
                        "burnEnabled", true, "gasprice", 2500, "version", "1.0")),
                tag("/0/1/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 5000000L))));

        // 4: v1 addSupply and setOwner on the new token, and a transfer that failed
        String tx4 = v1("alice", 4, NEW_TOKEN, "AddSupply(big.Int)smc.Error", number(500000000000000L));
        String tx5 = v1("alice", 5, NEW_TOKEN, "SetOwner(smc.Address)smc.Error", utf8(BOB));
        String tx8 = v1("bob", 2, TOKEN_BASIC, "Transfer(smc.Address,big.Int)smc.Error", utf8(CAROL), number(1000000000L));
        block(4, NODE2, "0", tx4, tx5, tx8);
        results(4,
                deliver(tx4, "200", 1250000, null,
                        tag("/0/0/std::addSupply", "std::addSupply", NEW_TOKEN, object("token", NEW_TOKEN,
                                "value", 500000000000000L, "totalSupply", 1500000000000000L)),
                        tag("/0/1/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1250000L))),
                deliver(tx5, "200", 1250000, null,
                        tag("/0/0/std::setOwner", "std::setOwner", NEW_TOKEN, object("token", NEW_TOKEN, "newOwner", BOB)),
                        tag("/0/1/std::transfer", "std::transfer", NEW_TOKEN, transfer(NEW_TOKEN, ALICE, BOB, 1500000000000000L)),
                        tag("/0/2/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1250000L))),
                deliver(tx8, "4005", 1250000, null));

        // 5: a transaction that does not parse
        String tx6 = CHAIN_ID + "<tx>.v1.0OIl.<1>.0OIl";
        block(5, NODE1, "0", tx6);
        results(5, deliver(tx6, "200", 1250000, null));

        // 6: a v1 call of a contract whose methods the program learns from the node
        String tx7 = v1("bob", 1, DICE, "Bet(smc.Address,big.Int)smc.Error", utf8(DICE), number(100000000L));
        block(6, NODE2, "0", tx7);
        results(6, deliver(tx7, "200", 1250000, null,
                tag("0", "transfer", TOKEN_BASIC, transfer(TOKEN_BASIC, BOB, DICE, 100000000L))));

        // 7: block results that do not parse (a tag that is not Base64)
        String tx9 = v1("carol", 1, TOKEN_BASIC, "Transfer(smc.Address,big.Int)smc.Error", utf8(ALICE), number(1000000000L));
        block(7, NODE1, "0", tx9);
        JSONObject broken = deliver(tx9, "200", 1250000, null);
        broken.put("tags", array(object("key", b64("0"), "value", "%%% not base64 %%%")));
        results(7, broken);

        // 8: a v2 transaction whose calls have an empty list and an empty third text, and a
        // lastMining reward
        String tx10 = v2("alice", 3,
                call(TOKEN_BASIC, "BatchTransfer([]smc.Address,big.Int)smc.Error", RLP.encodeList(), rlp(number(1000))),
                call(TOKEN_BASIC, "NewValidator(string,smc.PubKey,smc.Address,uint64)smc.Error", rlp(utf8("node-3")),
                        rlp(publicKey("node-3")), rlp(new byte[0]), rlp(number(10))));
        block(8, NODE1, "2500000000", tx10);
        results(8, deliver(tx10, "200", 2500000, null,
                tag("/0/0/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1250000L)),
                tag("/1/0/std::fee", "std::fee", TOKEN_BASIC, fee(ALICE, 1250000L))));
    }

    /** Each account's tokens, and its balance of each in cong. */
    static void accounts() {
        account(ALICE, TOKEN_BASIC, 9996498750000L, NEW_TOKEN, 0L);
        account(BOB, TOKEN_BASIC, 5001398750000L, NEW_TOKEN, 1500000000000000L);
        account(CAROL, TOKEN_BASIC, 2000000000L);
        account(OWNER, TOKEN_BASIC, 4999984999000000000L);
        account(R_FUND, TOKEN_BASIC, 4500000L);
        account(BB_FUND, TOKEN_BASIC, 1250000L);
        account(BT_FUND, TOKEN_BASIC, 1750000L);
        account(NODE1, TOKEN_BASIC, 2501000000L);
        account(NODE2, TOKEN_BASIC, 250000L);
        account(MINER, TOKEN_BASIC, 1000000000000L);
        account(DICE, TOKEN_BASIC, 100000000L);
    }

    static void account(String address, Object... tokenBalances) {
        JSONArray tokens = new JSONArray();
        for (int i = 0; i < tokenBalances.length; i += 2) {
            String path = "/account/ex/" + address + "/token/" + tokenBalances[i];
            tokens.add(path);
            abci.put(path, object("address", tokenBalances[i], "balance", String.valueOf(tokenBalances[i + 1])));
        }
        abci.put("/account/ex/" + address, tokens);
    }

    static JSONObject tag(String key, String name, String contract, JSONObject receiptBytes) {
        JSONObject value = object("name", name, "contractAddress", contract, "receiptBytes", b64(receiptBytes),
                "receiptHash", hex(sha256(utf8(key + name + receiptBytes), 32)));
        return object("key", b64(key), "value", b64(value));
    }

    static JSONObject transfer(String token, String from, String to, long value) {
        return object("token", token, "from", from, "to", to, "value", value);
    }

    static JSONObject fee(String from, long value) {
        return object("token", TOKEN_BASIC, "from", from, "value", value);
    }

    // ---- transactions ----

    static String v1(String sender, long nonce, String contract, String prototype, byte[]... items) {
        byte[] data = RLP.encodeList(RLP.encodeElement(methodId(prototype)), RLP.encodeElement(list(items)));
        byte[] payload = RLP.encodeList(RLP.encodeElement(number(nonce)), RLP.encodeElement(number(25000)),
                RLP.encodeElement(new byte[0]), RLP.encodeElement(utf8(contract)), RLP.encodeElement(data));
        return text("v1", payload, sender);
    }

    static String v2(String sender, long nonce, byte[]... calls) {
        byte[] payload = RLP.encodeList(RLP.encodeElement(number(nonce)), RLP.encodeElement(number(50000)),
                RLP.encodeElement(new byte[0]), RLP.encodeList(calls));
        return text("v2", payload, sender);
    }

    /** One v2 call: contract, method id and the items, each item itself RLP-encoded. */
    static byte[] call(String contract, String prototype, byte[]... encodedItems) {
        return RLP.encodeList(RLP.encodeElement(utf8(contract)), RLP.encodeElement(methodId(prototype)), list(encodedItems));
    }

    /**
     * The signature list carries 64 bytes of the extended SHA-256 below, taken over the payload's
     * printed byte list. It is not an Ed25519 signature made with a private key, so checking it
     * against the sender's public key would fail.
     */
    static String text(String version, byte[] payload, String sender) {
        byte[] signature = RLP.encodeList(RLP.encodeElement(utf8("ed25519")), RLP.encodeElement(publicKey(sender)),
                RLP.encodeElement(sha256(utf8("signature:" + Arrays.toString(payload)), 64)));
        return CHAIN_ID + "<tx>." + version + "." + Base58.encode(payload) + ".<1>." + Base58.encode(signature);
    }

    static byte[] list(byte[]... elements) {
        byte[][] encoded = new byte[elements.length][];
        for (int i = 0; i < elements.length; i++) {
            encoded[i] = RLP.encodeElement(elements[i]);
        }
        return RLP.encodeList(encoded);
    }

    static byte[] rlp(byte[] value) {
        return RLP.encodeElement(value);
    }

    // ---- blocks and results ----

    static void block(long height, String reward, String lastMining, String... txs) throws Exception {
        String time = "2026-12-01T10:" + String.format("%02d", height) + ":00.123456789Z";
        JSONObject header = new JSONObject(true);
        header.put("chain_id", CHAIN_ID);
        header.put("height", String.valueOf(height));
        header.put("time", time);
        header.put("num_txs", String.valueOf(txs.length));
        // Total_txs is twice the height, not the running count of the transactions in this block
        // and the ones before it. At height 4, for example, it gives 8, while the blocks written
        // here hold 1 + 1 + 1 + 3 = 6 transactions up to that point.
        header.put("total_txs", String.valueOf(height * 2));
        header.put("last_block_id", object("hash", blockHash(height - 1)));
        header.put("consensus_hash", hex(sha256(utf8("consensus"), 32)));
        header.put("validators_hash", hex(sha256(utf8("validators"), 32)));
        // The proposer address is 20 bytes hashed from the reward address text, not derived from
        // the validator's public key. The precommit validator addresses below are made the same
        // way.
        header.put("proposer_address", hex(sha256(utf8(reward), 20)));
        header.put("reward_address", reward);
        header.put("last_fee", "1250000");
        header.put("last_mining", lastMining);
        JSONArray encoded = new JSONArray();
        for (String tx : txs) {
            encoded.add(Base64.getEncoder().encodeToString(utf8(tx)));
        }
        JSONObject block = new JSONObject(true);
        block.put("header", header);
        block.put("data", object("txs", encoded));
        block.put("last_commit", object("precommits", array(
                object("validator_address", hex(sha256(utf8(NODE1), 20)), "round", "0"),
                object("validator_address", hex(sha256(utf8(NODE2), 20)), "round", "0"))));
        JSONObject result = new JSONObject(true);
        result.put("block_meta", object("block_id", object("hash", blockHash(height)), "header", header));
        result.put("block", block);
        // Block_size is 512 per transaction plus 600, not the length of the serialized block. For
        // example, block 4 with three transactions gives 2136.
        result.put("block_size", 512 * txs.length + 600);
        write("block/" + height + ".json", object("jsonrpc", "2.0", "id", "", "result", result));
    }

    static JSONObject deliver(String tx, String code, long fee, Object data, JSONObject... tags) {
        JSONObject deliver = new JSONObject(true);
        deliver.put("code", code);
        deliver.put("log", "200".equals(code) ? "" : "failed");
        deliver.put("data", data);
        deliver.put("gas_limit", "25000");
        // Gas_used is the fee divided by a fixed price of 2500, not a measured cost of execution.
        // For example, a fee of 1250000 gives 500 and a fee of 5000000 gives 2000.
        deliver.put("gas_used", String.valueOf(fee / 2500));
        deliver.put("fee", String.valueOf(fee));
        deliver.put("tx_hash", txHash(tx).toUpperCase());
        deliver.put("tags", array((Object[]) tags));
        return deliver;
    }

    static void results(long height, JSONObject... delivers) throws Exception {
        JSONObject results = object("DeliverTx", array((Object[]) delivers), "EndBlock", object());
        write("block_results/" + height + ".json", object("jsonrpc", "2.0", "id", "", "result",
                object("height", String.valueOf(height), "results", results)));
    }

    // ---- genesis parts ----

    static JSONObject contract(String name, String address, String owner, JSONObject... methods) {
        return object("name", name, "address", address, "owner", owner, "version", "1.0", "codeHash",
                hex(sha256(utf8(name), 32)), "methods", array((Object[]) methods));
    }

    static JSONObject method(String prototype, long gas) {
        return object("methodId", hex(methodId(prototype)), "prototype", prototype, "gas", gas);
    }

    static JSONObject strategy(String name, String percent, String address) {
        return object("name", name, "rewardPercent", percent, "address", address);
    }

    static JSONObject validator(String name, String reward) {
        return object("name", name, "reward_addr", reward, "power", "10", "pub_key", object("type", "ed25519", "value",
                Base64.getEncoder().encodeToString(publicKey(name))));
    }

    static JSONObject token(String name, String address, String owner, String symbol, String supply, boolean add, boolean burn) {
        return object("name", name, "address", address, "owner", owner, "version", "1.0", "symbol", symbol,
                "totalSupply", supply, "addSupplyEnabled", add, "burnEnabled", burn, "gasprice", 2500);
    }

    // ---- hashes and encodings ----

    /** The chain's address: chain id + Base58(RIPEMD-160(SHA3-256(chain id + public key)) + 4 check bytes). */
    static String address(String name) {
        byte[] key = publicKey(name);
        byte[] chainKey = concat(utf8(CHAIN_ID), key);
        byte[] hash = ripemd160(new SHA3.Digest256().digest(chainKey));
        return CHAIN_ID + Base58.encode(concat(hash, Arrays.copyOf(ripemd160(hash), 4)));
    }

    /**
     * The public key is 32 bytes hashed from the name text, not an Ed25519 public key derived from
     * a private key. It has the right length but no key pair behind it.
     */
    static byte[] publicKey(String name) {
        return sha256(utf8("key:" + name), 32);
    }

    static byte[] methodId(String prototype) {
        return Arrays.copyOf(new SHA3.Digest256().digest(utf8(prototype)), 4);
    }

    static String txHash(String tx) {
        return hex(new SHA3.Digest256().digest(utf8(tx)));
    }

    /**
     * The block hash covers only the word "block:" and the height. It stays the same whatever the
     * header or transactions contain, unlike a hash of the block itself. Each header's
     * last_block_id is the hash for height minus one, so consecutive blocks still link.
     */
    static String blockHash(long height) {
        return hex(sha256(utf8("block:" + height), 32)).toUpperCase();
    }

    /**
     * Unlike plain SHA-256, which always yields 32 bytes, this helper appends the SHA-256 of the
     * first hash to get 64 bytes. It then cuts the result to the requested length, so 20 gives a
     * prefix and 64 the whole extended value.
     */
    static byte[] sha256(byte[] data, int length) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            return Arrays.copyOf(concat(hash, MessageDigest.getInstance("SHA-256").digest(hash)), length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] ripemd160(byte[] data) {
        RIPEMD160Digest digest = new RIPEMD160Digest();
        digest.update(data, 0, data.length);
        byte[] hash = new byte[20];
        digest.doFinal(hash, 0);
        return hash;
    }

    static byte[] number(long value) {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) {
            start++;
        }
        return Arrays.copyOfRange(bytes, start, bytes.length);
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }

    static String b64(Object value) {
        return Base64.getEncoder().encodeToString(utf8(value instanceof String ? (String) value : JSON.toJSONString(value)));
    }

    static JSONObject object(Object... pairs) {
        JSONObject object = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            object.put((String) pairs[i], pairs[i + 1]);
        }
        return object;
    }

    static JSONArray array(Object... values) {
        JSONArray array = new JSONArray();
        array.addAll(Arrays.asList(values));
        return array;
    }

    static void write(String name, Object json) throws Exception {
        Files.write(new File(out, name).toPath(), utf8(JSON.toJSONString(json, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect) + "\n"));
    }
}
