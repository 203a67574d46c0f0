/*
 * Converts one block's JSON response from the chain node into a list of TransactionInfo records,
 * one per successfully decoded contract call. preparTransaction walks the raw transactions, and
 * parseUpGradeTx splits each one on dots and sends it by version to parserTx (one call per
 * transaction) or parseTransactionInfo (a list of calls). Both decoders unpack the Base58 and RLP
 * payload, turn the parameters into strings by the method's parameter types, and derive the sender
 * address from the signer's public key. Each decoded call is then enriched in order: contract and
 * method lookup, input text, parserMethod (which may run newToken against the node), fee default,
 * gainCoinCode, then the optional internal transaction. A failed decode or a missing method raises
 * an exception that abandons the whole block.
 */
package io.valrirex.valrirex_job_analysis.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.Configure.ValriRexReceiptConfigure;
import io.valrirex.valrirex_job_analysis.domain.dto.TxDataOrigain;
import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.Method;
import io.valrirex.valrirex_job_analysis.domain.entity.RewardAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.MethodRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.ChainURLMessageService;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.MethodService;
import io.valrirex.valrirex_job_analysis.service.NodeService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.ParserBcbTx;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;
import io.valrirex.valrirex_job_analysis.utils.sha3.Sha3Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bitcoinj.core.Base58;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.ethereum.util.DecodeResult;
import org.ethereum.util.RLP;
import org.hibernate.validator.internal.util.StringHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring-managed singleton; all collaborators are field-injected, and the only state it keeps
 * across calls is in repositories, Redis and other services, never in its own fields.
 */
@Component
public class BlockManager {

    private static final Logger log = LoggerFactory.getLogger(BlockManager.class);

    @Autowired
    BlockInfoRepository blockInfoRepository;
    @Autowired
    ContractService contractService;
    @Autowired
    TransactionInfoRepository transactionInfoRepository;
    @Autowired
    MethodService methodService;
    @Autowired
    ChainURLMessageService chainURLMessageService;
    @Autowired
    ContractRepository contractRepository;
    @Autowired
    ValriRexReceiptConfigure valriRexReceiptConfigure;
    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;
    @Autowired
    BalanceAddressRepository balanceAddressRepository;
    @Autowired
    RedisService redisService;
    @Autowired
    CommonService commonService;
    @Autowired
    InternalTransactionRepository internalTransactionRepository;
    @Autowired
    MethodRepository methodRepository;
    @Autowired
    ValriRexConfigure valriRexConfigure;

    /**
     * TRANSFER_TYPE and CONTRACT_TYPE are the labels written to TransactionInfo.type, COINBASE is
     * the pseudo-address on the mint or burn side of internal transactions, and TOKEN_BASIC is
     * matched case-insensitively against contract names.
     */
    private final String TRANSFER_TYPE = "transfer";
    private final String CONTRACT_TYPE = "contract";
    private final String COINBASE = "coinBase";
    private final String TOKEN_BASIC = "token-basic";

    // 方法ID
    private final String addSupply = "4a439c44";
    private final String burn = "5a0e0fa3";
    private final String setOwner = "a6be2c35";

    /**
     * blockMessage must hold result.block with data.txs and header, and blockHeight is used only
     * in the missing-method error text, because each record's height is read from the block header
     * instead. Returns null when the block has no transactions, otherwise a list that can be empty
     * if no call came back with code 0.
     */
    public List<TransactionInfo> preparTransaction(String blockMessage, long blockHeight) throws Exception {
        // 解析区块链接返回数据
        JSONObject blockMessageJson = JSONObject.parseObject(blockMessage);
        JSONObject block = blockMessageJson.getJSONObject("result").getJSONObject("block");
        JSONArray txJsonArray = block.getJSONObject("data").getJSONArray("txs");

        // 判断内部是否存在交易
        if (ObjectUtils.isEmpty(txJsonArray)) {
            // Callers get null here rather than an empty list, so they must treat both as "nothing
            // to store".
            return null;
        }

        // 解密交易
        List<TransactionInfo> transactionInfoList = new ArrayList<>();
        int length = txJsonArray.size();
        for (int index = 0; index < length; index++) {
            String data = txJsonArray.get(index).toString();
            // NodeService.chainId is read at each call; it prefixes the derived sender addresses
            // and is hashed into them, so it must be set before blocks are parsed.
            String tx = parseUpGradeTx(TransferUtil.decodeString(data), NodeService.chainId);
            if (StringUtils.isEmpty(tx)) {
                throw new Exception("交易数据解析失败:" + data);
            }
            // The hash is taken over the decoded raw string, so every call inside one v2
            // transaction shares the same txId and is told apart only by line and number.
            String txId = Sha3Util.txHash(TransferUtil.decodeString(data));
            JSONArray jsonArray = JSONArray.parseArray(tx);
            for (int line = 0; line < jsonArray.size(); line++) {
                JSONObject txJsonObject = jsonArray.getJSONObject(line);
                // fastjson's getIntValue yields 0 for a missing key, so decoded calls, which carry
                // no code field, pass here; -2 is the marker both decoders emit on failure, and
                // any other code is skipped without an error.
                if (txJsonObject.getIntValue("code") == 0) {
                    TransactionInfo transactionInfo = new TransactionInfo();
                    // 交易序列号
                    transactionInfo.setLine(txJsonObject.getInteger("line"));
                    // 交易在调用列表中的索引
                    transactionInfo.setNumber(line);
                    // 交易哈希
                    transactionInfo.setTxId(txId);
                    // 设置交易所在区块高度
                    transactionInfo.setBlockHeight(block.getJSONObject("header").getLong("height"));
                    // 设置交易时间
                    transactionInfo.setTxTime(block.getJSONObject("header").getString("time"));
                    // 设置交易发起方
                    transactionInfo.setFrom(txJsonObject.getString("fromAddr"));
                    // 设置交易nonce
                    transactionInfo.setNonce(txJsonObject.getInteger("nonce"));
                    // 设置最大gas消耗
                    transactionInfo.setGasLimit(txJsonObject.getBigDecimal("gasLimit"));
                    // 设置交易备注
                    transactionInfo.setNote(txJsonObject.getString("note"));
                    // 设置合约地址
                    transactionInfo.setToContractAddr(txJsonObject.getString("toContractAddr"));
                    // 设置方法调用ID
                    transactionInfo.setMethodId(txJsonObject.getString("methodId"));
                    // 解析内部数据
                    JSONArray items = txJsonObject.getJSONArray("items");
                    // 查询合约信息
                    Contract contract = contractService.findByAddress(transactionInfo.getToContractAddr());
                    // First classification of the call target: unknown address gives
                    // CONTRACT_TYPE_TWO, a contract named token-basic gives CONTRACT_TYPE_ONE, and
                    // any other known contract gives CONTRACT_TYPE_ZERO; gainCoinCode looks the
                    // contract up again and can change this.
                    if (ObjectUtils.isEmpty(contract)) {
                        transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_TWO);    // 调用非bcb协议地址
                    } else {
                        if (TOKEN_BASIC.equalsIgnoreCase(contract.getName())) {
                            transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ONE);   // 调用token-basic
                        } else {
                            transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ZERO);   // 调用base协议地址
                        }
                    }
                    // 查询方法ID对应方法
                    Method method = methodService.findById(transactionInfo.getMethodId());
                    // A method ID that cannot be resolved stops the whole block with an exception
                    // naming the method ID, txId and requested height.
                    if (ObjectUtils.isEmpty(method)) {
                        String message = StringValueUtil.appendString("redis查询methodId失败:", transactionInfo.getMethodId(),
                                ":", txId, ":", String.valueOf(blockHeight));
                        throw new Exception(message);
                    }
                    // 设置系统默认gas消耗
                    if (!ObjectUtils.isEmpty(method.getGas())) {
                        transactionInfo.setGasPrice(method.getGas());
                    }
                    // 拼接交易详情内容
                    StringBuilder inputData = new StringBuilder();
                    inputData.append("Function: ").append(method.getFunctionName()).append("\n\n");
                    inputData.append("MethodID: ").append(method.getMethodId()).append("\n");
                    for (int i = 0; i < items.size(); i++) {
                        Object jsonObject = items.get(i);
                        if (ObjectUtils.isEmpty(jsonObject)) {
                            inputData.append("[").append(i).append("]: ").append("\n");
                        } else {
                            inputData.append("[").append(i).append("]: ").append(jsonObject.toString()).append("\n");
                        }
                        // Every call with at least three parameters hands its third one over, and
                        // saveRewardAddr discards it unless the method ID matches the one it
                        // checks.
                        if (i == 2) {
                            saveRewardAddr(method.getMethodId(), items.getString(i));
                        }
                    }
                    transactionInfo.setInputData(inputData.toString());
                    // 填充剩余数据
                    parserMethod(transactionInfo, items, index);

                    // Calls whose fee type parserMethod left unset are recorded as fee type 2 with
                    // a zero fee.
                    if (ObjectUtils.isEmpty(transactionInfo.getFeeType())) {
                        transactionInfo.setFeeType(2);
                        transactionInfo.setTransactionFee(BigDecimal.ZERO);
                    }
                    // 查询币种代号
                    gainCoinCode(transactionInfo);
                    //判断V1.0
                    String version = txJsonObject.getString("version");
                    // Only v1 transactions produce internal records here, and
                    // saveInternalTransaction narrows this further to three method IDs; it must
                    // run after parserMethod and gainCoinCode because it copies amount, new owner
                    // and coin code from the record.
                    if ("v1".equalsIgnoreCase(version)) {
                        saveInternalTransaction(transactionInfo);
                    }
                    // 设置交易类型
                    if ("af0228bc".equalsIgnoreCase(method.getMethodId()) || "44d8ca60".equalsIgnoreCase(method.getMethodId())) {
                        transactionInfo.setType(TRANSFER_TYPE);
                    } else {
                        transactionInfo.setType(CONTRACT_TYPE);
                    }
                    transactionInfoList.add(transactionInfo);
                } else if (txJsonObject.getIntValue("code") == -2) {
                    // A -2 from either decoder fails the whole block, so none of its calls are
                    // returned.
                    throw new Exception("区块数据解密失败");
                }
            }
        }
        return transactionInfoList;
    }

    /**
     * Writes one internal record for v1 calls to the addSupply, burn or setOwner method IDs and
     * returns at once for any other ID. addSupply moves the amount from COINBASE to the sender,
     * burn moves it from the sender to COINBASE, and setOwner moves the contract's initSupply, or
     * zero when the contract is unknown, from the sender to the new owner address.
     */
    private void saveInternalTransaction(TransactionInfo transactionInfo) {
        String methodId = transactionInfo.getMethodId();
        if (!addSupply.equalsIgnoreCase(methodId) && !burn.equalsIgnoreCase(methodId) && !setOwner.equalsIgnoreCase(methodId)
        ) {
            return;
        }
        InternalTransaction internalTransaction = new InternalTransaction();
        internalTransaction.setNum(0);
        internalTransaction.setParentTxHash(transactionInfo.getTxId());
        internalTransaction.setBlock(transactionInfo.getBlockHeight());
        internalTransaction.setAge(transactionInfo.getTxTime());
        internalTransaction.setContract(transactionInfo.getToContractAddr());
        if (addSupply.equalsIgnoreCase(methodId)) {
            internalTransaction.setFromAddress(COINBASE);
            internalTransaction.setToAddress(transactionInfo.getFrom());
            internalTransaction.setValue(transactionInfo.getAmount());
            internalTransaction.setMethodDesc("addSupply");
        } else if (burn.equalsIgnoreCase(methodId)) {
            internalTransaction.setFromAddress(transactionInfo.getFrom());
            internalTransaction.setToAddress(COINBASE);
            internalTransaction.setValue(transactionInfo.getAmount());
            internalTransaction.setMethodDesc("burn");
        } else {
            internalTransaction.setMethodDesc("setOwner");
            Contract contract = contractService.findByAddress(transactionInfo.getToContractAddr());
            BigDecimal bigDecimal = BigDecimal.ZERO;
            if (contract != null) {
                bigDecimal = new BigDecimal(contract.getInitSupply());
            }
            internalTransaction.setFromAddress(transactionInfo.getFrom());
            internalTransaction.setToAddress(transactionInfo.getNewOwnerAddr());
            internalTransaction.setValue(bigDecimal);
        }
        internalTransaction.setCoinCode(transactionInfo.getCoinCode());
        // Save failures, such as a record already stored when a block is processed twice, are
        // logged and swallowed so the rest of the block still goes through.
        try {
            internalTransactionRepository.save(internalTransaction);
        } catch (Exception e) {
            log.error("1.0 NewToken维护重复");
        }
    }

    /**
     * 验证交易版本，根据不同版本解析交易
     *
     * @param txData  交易数据
     * @param chainId 链id
     * @return 交易json串, 支持同笔交易调用多个合约
     * @throws Exception
     */
    private String parseUpGradeTx(String txData, String chainId) throws Exception {
        // 0 固定值
        // 1 版本 v1 每笔交易只调用一个合约， v2支持多个
        // 2 tx 交易数据部分
        // 3 固定值
        // 4 sign 签名部分
        String[] txArray = txData.split("\\.");
        // The raw string is expected as five dot-separated parts, with the version in the second;
        // the comment above lists the parts.
        String version = txArray[1];
        String versionOne = "v1";
        String versionTwo = "v2";
        if (versionOne.equalsIgnoreCase(version)) {
            String tx = parserTx(txData, chainId);
            JSONObject jsonObject = JSONObject.parseObject(tx);
            jsonObject.put("line", 0);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(jsonObject);
            return JSON.toJSONString(jsonArray);
        } else if (versionTwo.equalsIgnoreCase(version)) {
            return parseTransactionInfo(txData, chainId);
        }
        // Any version other than v1 or v2 yields the same error array the decoders produce, which
        // preparTransaction turns into an exception.
        return "[{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}]";
    }

    /**
     * Decodes a v1 transaction, which makes exactly one call, into a serialized TxDataOrigain
     * object, or into a single error object with code -2 when any step throws.
     */
    private String parserTx(String txData, String chainId) throws Exception {
        // 步骤:
        // 1.以'.'为分隔符拆分，取版本、tx交易数据及sign签名数据
        // 2.对tx进行rlp解密，依次为nonce、gasLimit、备注、合约地址、调用数据
        // 3.对调用数据rlp解密，第一个为方法ID，第二个为方法参数(再次rlp解密)，按方法参数类型组装所有参数
        // 4.对sign进行解密，获取第二个值，此为公钥,进行sha3-256及公式换算获取发起方钱包地址
        TxDataOrigain txDataOrigains = new TxDataOrigain();
        try {
            // 1.1
            String[] txArray = txData.split("\\.");
            String version = txArray[1];
            txDataOrigains.setVersion(version);
            byte[] bytes = Base58.decode(txArray[2]);
            // 2.1
            DecodeResult result = RLP.decode(bytes, 0);
            // Re-serializing the RLP result through fastjson turns each byte array into a Base64
            // string, which is why every field below is Base64-decoded before use.
            List<Object> txList = JSONArray.parseArray(JSON.toJSONString(result.getDecoded()));
            // 2.2
            byte[] bs = Base64.getDecoder().decode(txList.get(0).toString());
            // Bytes are read as an unsigned big-endian number, so bytes 0x01 0x00 give the nonce
            // "256" and an empty value gives "0".
            txDataOrigains.setNonce(new BigInteger(1, bs).toString(10));
            // 2.3
            bs = Base64.getDecoder().decode(txList.get(1).toString());
            txDataOrigains.setGasLimit(new BigInteger(1, bs).toString(10));
            // 2.4
            txDataOrigains.setNote(txList.get(2).toString());
            // 2.5
            txDataOrigains.setToContractAddr(new String(Base64.getDecoder().decode(txList.get(3).toString())));
            // 2.6
            DecodeResult data = RLP.decode(Base64.getDecoder().decode(txList.get(4).toString()), 0);
            List<Object> dataList = JSONArray.parseArray(JSON.toJSONString(data.getDecoded()));
            // 3.1
            txDataOrigains.setMethodId(ParserBcbTx.toHex(Base64.getDecoder().decode(dataList.get(0).toString())));
            // 3.2
            DecodeResult items = RLP.decode(Base64.getDecoder().decode(dataList.get(1).toString()), 0);
            List<Object> itemList = JSONArray.parseArray(JSON.toJSONString(items.getDecoded()));
            // 3.3
            String methodId = txDataOrigains.getMethodId();
            // Method lookup falls back to getMethodInfo, and when both fail the target contract
            // address is registered in Redis through addContractMethod.
            Method method = methodService.findById(methodId);
            if (method == null) {
                method = methodService.getMethodInfo(methodId);
                if (method == null) {
                    log.info("{}方法ID没有配置", methodId);
                    redisService.addContractMethod(txDataOrigains.getToContractAddr());
                }
            }
            // The function signature is mapped to one type code per parameter, and parameter i is
            // read from item i: code 0 gives a decimal string, code 1 a hex string without leading
            // zeros, code 2 UTF-8 text, and any other code an empty string. For example, bytes
            // 0x00 0xff become "255" with code 0 and "ff" with code 1.
            List<Integer> paramTypeList = ParserBcbTx.parserMethodName(method.getFunctionName());
            List<String> resultList = new ArrayList<>();
            int length = paramTypeList.size();
            for (int i = 0; i < length; i++) {
                int paramLine = paramTypeList.get(i);
                if (paramLine == 0) {
                    resultList.add(new BigInteger(1, Base64.getDecoder().decode(itemList.get(i).toString())).toString(10));
                } else if (paramLine == 1) {
                    resultList.add(new BigInteger(1, Base64.getDecoder().decode(itemList.get(i).toString())).toString(16));
                } else if (paramLine == 2) {
                    String param = new String(Base64.getDecoder().decode(itemList.get(i).toString()), "UTF-8");
                    resultList.add(param);
                } else {
                    resultList.add("");
                }
            }
            // 3.4
            txDataOrigains.setItems(resultList);
            // 4.1
            byte[] signByte = Base58.decode(txArray[4]);
            DecodeResult signRLP = RLP.decode(signByte, 0);
            // 4.2
            List<Object> signRLPList = JSONArray.parseArray(JSON.toJSONString(signRLP.getDecoded()));
            // 4.3
            byte[] publicKey = Base64.getDecoder().decode(signRLPList.get(1).toString());
            // 4.4
            byte[] chainByte = chainId.getBytes();
            // The address is built from the chain ID bytes followed by the public key, hashed with
            // SHA3-256 and then with the encodeRipeMD160 helper. A four-byte checksum, the first
            // bytes of that helper applied again to the result, is appended, and the whole is
            // Base58-encoded and prefixed with the chain ID as text.
            byte[] chainkey = ParserBcbTx.unitByteArray(chainByte, publicKey);
            // 4.5
            SHA3.Digest256 digest256 = new SHA3.Digest256();
            byte[] sha256 = digest256.digest(chainkey);
            byte[] ripemd160 = ParserBcbTx.encodeRipeMD160(sha256);
            byte[] toRipeMd160 = Arrays.copyOfRange(ParserBcbTx.encodeRipeMD160(ripemd160), 0, 4);
            byte[] addressByte = ParserBcbTx.unitByteArray(ripemd160, toRipeMd160);
            String address = chainId + Base58.encode(addressByte);
            txDataOrigains.setFromAddr(address);
        } catch (Exception e) {
            log.error("交易解析失败", e);
            // The error is a single object, not an array; parseUpGradeTx wraps it.
            return "{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}";
        }
        return JSON.toJSONString(txDataOrigains);
    }

    /**
     * 交易内容rlp解密
     *
     * @param txData  交易数据
     * @param chainId 链ID
     * @return 解密好的json串
     */
    private String parseTransactionInfo(String txData, String chainId) {
        // 1.以'.'为分隔符拆分，取版本、tx交易数据及sign签名数据
        // 2.对tx进行rlp解密，依次为nonce、gasLimit、备注、调用列表
        //  2.1 支持同笔交易调用多合约，按调用列表索引设置 line 字段，同笔交易其他数据相同
        //  2.2 每个调用依次为合约地址、方法ID、方法参数(再次rlp解密)
        // 3.组装所有参数
        // 4.对sign进行解密，获取第二个值，此为公钥,进行sha3-256及公式换算获取发起方钱包地址
        List<TxDataOrigain> txDataOrigainList = new ArrayList<>();
        try {
            // 1.1
            String[] txArray = txData.split("\\.");
            // 1.2
            String version = txArray[1];
            byte[] bytes = Base58.decode(txArray[2]);
            // 2.1
            DecodeResult result = RLP.decode(bytes, 0);
            // The list holds, in order, nonce, gas limit, note and the call list; the note is kept
            // as fastjson's Base64 rendering, without decoding.
            List<Object> txList = JSONArray.parseArray(JSON.toJSONString(result.getDecoded()));
            // 0 nonce 1 maxgaslimit 2 备注 3 内容
            byte[] bs = Base64.getDecoder().decode(txList.get(0).toString());
            String nonce = new BigInteger(1, bs).toString(10);
            // 2.3
            bs = Base64.getDecoder().decode(txList.get(1).toString());
            String gasLimit = new BigInteger(1, bs).toString(10);
            // 2.4
            String note = txList.get(2).toString();
            // 2.6
            JSONArray txs = JSONArray.parseArray(txList.get(3).toString());
            for (int index = 0; index < txs.size(); index++) {
                TxDataOrigain txDataOrigains = new TxDataOrigain();
                txDataOrigains.setVersion(version);
                txDataOrigains.setLine(index);
                txDataOrigains.setNonce(nonce);
                txDataOrigains.setNote(note);
                txDataOrigains.setGasLimit(gasLimit);
                JSONArray tx = txs.getJSONArray(index);
                txDataOrigains.setToContractAddr(new String(Base64.getDecoder().decode(tx.getString(0))));
                // 0 toAddr 1 methodId 2 参数 这几个参数可以是多个
                txDataOrigains.setMethodId(ParserBcbTx.toHex(Base64.getDecoder().decode(tx.getString(1))));
                // 3.2
                List<Object> itemList = JSONArray.parseArray(tx.get(2).toString());
                Method method = methodService.findById(txDataOrigains.getMethodId());
                if (method == null) {
                    method = methodService.getMethodInfo(txDataOrigains.getMethodId());
                    if (method == null) {
                        log.info("{}方法ID没有配置", txDataOrigains.getMethodId());
                        redisService.addContractMethod(txDataOrigains.getToContractAddr());
                    }
                }
                List<Integer> paramTypeList = ParserBcbTx.parserMethodName(method.getFunctionName());
                List<String> resultList = new ArrayList<>();
                for (int i = 0; i < paramTypeList.size(); i++) {
                    int param = paramTypeList.get(i);
                    // Unlike v1, each parameter is RLP-decoded on its own, and the decoded value's
                    // string form is treated as hex below.
                    DecodeResult result1 = RLP.decode(Base64.getDecoder().decode(itemList.get(i).toString()), 0);
                    if (param == 0 || param == 1) {
                        //int to 10 , bytes to  16
                        if (result1.toString().length() == 0) {
                            resultList.add("0");
                        } else {
                            BigInteger bigInteger = new BigInteger(result1.toString(), 16);
                            resultList.add(bigInteger.toString(param == 0 ? 10 : 16));
                        }
                    } else if (param == 2) {
                        // string
                        String hexString = hexStringToString(result1.toString());
                        resultList.add(hexString);
                    } else if (param == 3) {
                        // Type 3 is a list of Base64 strings joined by commas, so ["a","b"]
                        // becomes "a,b", and an empty list "".
                        JSONArray array = JSONArray.parseArray(JSON.toJSONString(result1.getDecoded()));
                        StringBuilder builder = new StringBuilder();
                        int arraySize = array.size();
                        for (int len = 0; len < arraySize; len++) {
                            builder.append(new String(Base64.getDecoder().decode(array.get(len).toString())));
                            builder.append(",");
                        }
                        resultList.add(builder.length() == 0 ? "" : builder.substring(0, builder.lastIndexOf(",")));
                    } else {
                        resultList.add("");
                    }
                }
                // 3.4
                txDataOrigains.setItems(resultList);
                // 4.1
                byte[] signByte = Base58.decode(txArray[4]);
                DecodeResult signRLP = RLP.decode(signByte, 0);
                // 4.2
                List<Object> signRLPList = JSONArray.parseArray(JSON.toJSONString(signRLP.getDecoded()));
                // 4.3
                byte[] publicKey = Base64.getDecoder().decode(signRLPList.get(1).toString());
                // 4.4
                byte[] chainByte = chainId.getBytes();
                byte[] chainkey = ParserBcbTx.unitByteArray(chainByte, publicKey);
                // 4.5
                SHA3.Digest256 digest256 = new SHA3.Digest256();
                byte[] sha256 = digest256.digest(chainkey);
                byte[] ripemd160 = ParserBcbTx.encodeRipeMD160(sha256);
                byte[] toRipeMd160 = Arrays.copyOfRange(ParserBcbTx.encodeRipeMD160(ripemd160), 0, 4);
                byte[] addressByte = ParserBcbTx.unitByteArray(ripemd160, toRipeMd160);
                String address = chainId + Base58.encode(addressByte);
                txDataOrigains.setFromAddr(address);
                txDataOrigainList.add(txDataOrigains);
            }
        } catch (Exception e) {
            log.info("区块解析失败", e);
            // Any failure discards every call of this transaction and returns a one-element error
            // array with code -2.
            return "[{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}]";
        }
        return JSON.toJSONString(txDataOrigainList);
    }

    private void saveRewardAddr(String methodId, String address) {
        // 仅方法ID 1b0b7ce1 的第三个参数作为奖励地址保存
        if (!"1b0b7ce1".equalsIgnoreCase(methodId)) {
            return;
        }
        // saveReward takes a set, so the single address is wrapped in a one-element set.
        Set<RewardAddress> rewardAddressSet = new HashSet<>();
        RewardAddress rewardAddress = RewardAddress.builder().reward(address).build();
        rewardAddressSet.add(rewardAddress);
        commonService.saveReward(rewardAddressSet);
    }

    /**
     * Fills amount, recipient or new owner by method ID from the already string-converted
     * parameters; IDs not listed here leave those fields unset. For a transfer with items
     * ["addrX", "1000"], to becomes "addrX" and amount 1000. newTokenIndex is the transaction's
     * position in the block, passed through to newToken.
     */
    private void parserMethod(TransactionInfo transactionInfo, JSONArray items, int newTokenIndex) throws Exception {
        // 如果无方法ID，直接返回， 否则看看各种方法ID对应的方法
        if (StringUtils.isEmpty(transactionInfo.getMethodId())) {
            log.warn("交易方法不存在");
            return;
        }
        String methodId = transactionInfo.getMethodId();
        // bcs20协议 newToken
        if ("825b55bb".equalsIgnoreCase(methodId) || "92fe8ae0".equalsIgnoreCase(methodId)) {
            newToken(transactionInfo, newTokenIndex, methodId);
        } else if ("af0228bc".equalsIgnoreCase(methodId) || "44d8ca60".equalsIgnoreCase(methodId)) {
            // bcs20协议 transfer
            transactionInfo.setAmount(new BigDecimal(items.get(1).toString()));
            transactionInfo.setTo(items.get(0).toString());
        } else if ("b8f4b0d8".equalsIgnoreCase(methodId)) {
            // bcs20协议-- 批量转账
            batchTransfer(items, transactionInfo);
        } else if (addSupply.equalsIgnoreCase(methodId)) {  //bcs20协议-- addSupply
            transactionInfo.setAmount(new BigDecimal(items.get(0).toString()));
        } else if (burn.equalsIgnoreCase(methodId)) {  //bcs20协议-- burn
            transactionInfo.setAmount(new BigDecimal(items.get(0).toString()));
        } else if (setOwner.equalsIgnoreCase(methodId)) { // bcs20协议-- setOwner
            transactionInfo.setNewOwnerAddr(items.get(0).toString());
        } else if ("cc50053d".equalsIgnoreCase(methodId)) {
            // The parameter must be a plain decimal integer string, or the BigInteger constructor
            // throws and fails the whole block.
            BigInteger gasPrice = new BigInteger(items.get(0).toString());
            transactionInfo.setAmount(new BigDecimal(gasPrice));
        } else if ("f838ee27".equalsIgnoreCase(methodId)) {
            BigInteger gasPrice = new BigInteger(items.get(2).toString());
            transactionInfo.setAmount(new BigDecimal(gasPrice));
        }
    }

    /**
     * Handles both token-creation method IDs by asking the node for the block's results, reading
     * the created contract address from the DeliverTx entry at this transaction's position, then
     * fetching the token's details. It returns without saving when either response is empty.
     * Otherwise it upserts the contract, updates the owner's balance and, for one of the two IDs
     * only, stores a NewToken internal record.
     */
    private void newToken(TransactionInfo transactionInfo, int newTokenIndex, String methodId) throws Exception {
        String contractAddr = "";
        // 查询区块out 数据
        JSONArray outData = JSONObject.parseObject(chainURLMessageService.BlockTransactionOuterData(transactionInfo.getBlockHeight()))
                .getJSONObject("result").getJSONObject("results").getJSONArray("DeliverTx");
        // 如果 outData 为空，合约失败，忽略该合约
        if (ObjectUtils.isEmpty(outData)) {
            return;
        }
        // 获取合约数据
        try {
            // The result's data field is read as an array whose first element is the contract
            // address; when it cannot be read as an array, the catch below reads it as a plain
            // string instead.
            JSONArray jsonArray = JSONObject.parseObject(outData.get(newTokenIndex).toString()).getJSONArray("data");
            contractAddr = jsonArray.get(0).toString();
        } catch (Exception e) {
            contractAddr = JSONObject.parseObject(outData.get(newTokenIndex).toString()).getString("data");
        }

        JSONObject contranJSON = JSONObject.parseObject(chainURLMessageService.TokenMessage(contractAddr));
        // 如果 合约数据为空，合约根本不存在，忽略该合约
        if (ObjectUtils.isEmpty(contranJSON)) {
            return;
        }
        // 合约不存在时创建合约对象
        Contract contract = contractService.findByAddress(contractAddr);
        // A new Contract is created when none exists at that address, and all fields below are
        // overwritten from the node's answer either way.
        if (ObjectUtils.isEmpty(contract)) {
            contract = new Contract();
        }

        // 设置合约各个参数
        contract.setName(contranJSON.getString("name"));
        contract.setAddress(contranJSON.getString("address"));
        contract.setOwner(contranJSON.getString("owner"));
        contract.setVersion(contranJSON.getString("version"));
        contract.setGasPrice(contranJSON.getBigInteger("gasprice"));
        contract.setBurnEnabled(contranJSON.getBoolean("burnEnabled"));
        contract.setAddSupplyEnabled(contranJSON.getBoolean("addSupplyEnabled"));
        contract.setInitSupply(contranJSON.getBigInteger("totalSupply"));
        contract.setSymbol(contranJSON.getString("symbol"));
        // token-basic is matched case-insensitively, the same rule used when classifying calls in
        // preparTransaction.
        if (contract.getName().equalsIgnoreCase(TOKEN_BASIC)) {
            contract.setIsDomain(Contract.CONTRACT_TYPE_ONE);
        } else {
            contract.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
        }
        // The id is taken from a repository lookup by the address the node reports, so save
        // updates that row instead of inserting a second one.
        Contract contractTemp = contractRepository.findByAddress(contract.getAddress());
        if (!ObjectUtils.isEmpty(contractTemp)) {
            contract.setId(contractTemp.getId());
        }
        // 保存合约数据
        contractService.save(contract);
        // 更改地址余额并保存
        commonService.accountBalance(contract.getOwner(), contract.getAddress());

        commonService.contractSave(contract);

        BalanceAddress balanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(contract.getOwner(), contract.getAddress());
        // A balance row is created only when none exists yet, starting at the total supply
        // converted by changeCongToBCB; an existing row is left to the accountBalance call above.
        if (balanceAddress == null) {
            balanceAddress = new BalanceAddress();
            balanceAddress.setTokenAddress(contract.getAddress());
            balanceAddress.setAddress(contract.getOwner());
            balanceAddress.setBalanace(Double.parseDouble(TransferUtil.changeCongToBCB(contranJSON.getString("totalSupply"))));
            balanceAddress.setRecordCreateTime(new Date());
            balanceAddressRepository.save(balanceAddress);
        }
        // NewToken 添加1.0内部交易
        String newTokenMethodId = "825b55bb";
        // Only this one of the two token-creation IDs records the mint, with the converted total
        // supply moving from COINBASE to the sender.
        if (newTokenMethodId.equalsIgnoreCase(methodId)) {
            InternalTransaction internalTransaction = new InternalTransaction();
            internalTransaction.setNum(0);
            internalTransaction.setParentTxHash(transactionInfo.getTxId());
            internalTransaction.setBlock(transactionInfo.getBlockHeight());
            internalTransaction.setAge(transactionInfo.getTxTime());
            internalTransaction.setContract(contractAddr);
            internalTransaction.setFromAddress(COINBASE);
            internalTransaction.setToAddress(transactionInfo.getFrom());
            internalTransaction.setValue(new BigDecimal(TransferUtil.changeCongToBCB(contranJSON.getString("totalSupply"))));
            internalTransaction.setCoinCode(contract.getSymbol());
            internalTransaction.setMethodDesc("NewToken");
            try {
                internalTransactionRepository.save(internalTransaction);
            } catch (Exception e) {
                log.error("1.0 NewToken维护重复");
            }

        }
    }

    /**
     * Sets the coin code and may reclassify the call. CONTRACT_TYPE_ONE always takes the symbol of
     * the contract named token-basic. Any other call looks the target address up again: an unknown
     * address gets the code "..." and CONTRACT_TYPE_TWO, and a known one gets CONTRACT_TYPE_ZERO
     * and its symbol.
     */
    private void gainCoinCode(TransactionInfo transactionInfo) throws Exception {
        // 根据合约地址查询币种代码
        if (transactionInfo.getIsDomain() == Contract.CONTRACT_TYPE_ONE.intValue()) {
            Contract contractBase = contractService.findByName(TOKEN_BASIC);
            transactionInfo.setCoinCode(contractBase.getSymbol());
        } else {
            Contract contract = contractService.findByAddress(transactionInfo.getToContractAddr());
            if (ObjectUtils.isEmpty(contract)) {
                transactionInfo.setCoinCode("...");
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_TWO);
            } else {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
                transactionInfo.setCoinCode(contract.getSymbol());
            }
        }
    }

    /**
     * The first parameter is a comma-separated address list and is rebuilt with a trailing comma
     * that is then removed, so "a,b" stays "a,b"; the second parameter becomes the single recorded
     * amount.
     */
    private void batchTransfer(JSONArray items, TransactionInfo transactionInfo) throws Exception {

        String[] addrs = items.get(0).toString().split(",");
        StringBuilder sb = new StringBuilder();
        if (addrs.length > 0) {
            for (int n = 0; n < addrs.length; n++) {
                sb.append(addrs[n] + ",");
            }
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        transactionInfo.setTo(sb.toString());
        transactionInfo.setAmount(new BigDecimal(items.get(1).toString()));
    }


    /**
     * 16进制直接转换成为字符串(无需Unicode解码)
     */
    public String hexStringToString(String s) {
        // Null or empty input returns null; spaces are removed before decoding.
        if (StringHelper.isNullOrEmptyString(s)) {
            return null;
        }
        s = s.replace(" ", "");
        // Each pair of hex digits becomes one byte, so "6869" yields "hi". An odd final digit is
        // dropped, and a pair that fails to parse leaves a zero byte in place.
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(
                        i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
            }
        }
        try {
            // If the UTF-8 decoding throws, the method returns the hex text with its spaces
            // removed instead of decoded text.
            s = new String(baKeyword, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;
    }

}
