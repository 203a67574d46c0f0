/*
 * Converts transaction data staged in Redis under the keys "tx:", "receipt:" and "internal:" plus
 * a transaction id into MongoDB records, and keeps related block-fee, contract and reward-address
 * documents. The three entry points are upgradeCreateBlockInfo, commonCreateBlockInfo and
 * generaterTransfer. Each calls recordTxCount first, then reads the three entries and merges the
 * receipt into the transaction. It then filters and enriches the internal transactions, queues
 * balance refreshes through accountBalance, saves, deletes the staged keys and releases the per-id
 * transfer lock in finally. On failure they push the block height to the receipt exception queue
 * and reset the block and receipt success flags through RedisService. Contract writes wait on a
 * per-address Redis lock before touching MongoDB.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.mongodb.DuplicateKeyException;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.dao.TransferDao;
import io.valrirex.valrirex_job_analysis.domain.dto.BalanceDto;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockFee;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.RewardAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockFeeRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.RewardAddressRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;

import java.math.BigDecimal;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Spring service whose only fields are injected beans and final string constants, so calls share
 * no mutable state inside this class; all shared state lives in Redis and MongoDB.
 */
@Slf4j
@Service
public class CommonService {

    @Autowired
    RedisService redisService;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    BlockInfoRepository blockInfoRepository;

    @Autowired
    ContractService contractService;

    @Autowired
    ContractRepository contractRepository;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    ValriRexConfigure valriRexConfigure;

    @Autowired
    BlockFeeRepository blockFeeRepository;

    @Autowired
    private TransferDao transferDao;

    /**
     * Type written on internal transactions recorded as fees: version-1 transfers to a reward
     * address and version-2 "transferFee" entries in upgradeCreateBlockInfo.
     */
    private final String FEE = "fee";

    private final String CONTRACT = "contract";

    /**
     * Method description that upgradeCreateBlockInfo compares, case-sensitively, when deciding
     * whether a version-1 entry is a fee.
     */
    private final String TRANSFER = "transfer";

    @Autowired
    private RewardAddressRepository rewardAddressRepository;

    /**
     * Placeholder address that upgradeCreateBlockInfo writes as the sender for the listed method
     * ids and as the receiver for burn.
     */
    private final String COINBASE = "coinBase";

    /**
     * Method ids compared case-insensitively with the transaction's methodId in
     * upgradeCreateBlockInfo; addSupply, newToken1, newToken2 and bybTransfer set the sender to
     * COINBASE, and burn sets the receiver to COINBASE.
     */
    private final String addSupply = "4a439c44";

    private final String burn = "5a0e0fa3";

    private final String setOwner = "a6be2c35";

    private final String newToken1 = "825b55bb";

    private final String newToken2 = "92fe8ae0";

    private final String bybTransfer = "cd487176";

    /**
     * Records a block's lastMining payout as one internal transaction sent from the literal
     * "BCBmine" to the block's reward address. Balance refreshes for the configured initial mining
     * account and the reward address are queued before the record is built, so they stay queued
     * even if the save fails. Any exception, including a missing token contract or a null create
     * time, is logged and swallowed, so the caller never sees a failure.
     */
    public void createBlockLastMining(BlockInfo blockInfo) {

        if (blockInfo == null) {
            return;
        }

        if (blockInfo.getLastMining() == null) {
            return;
        }

        // compareTo is used because BigDecimal.equals is scale-sensitive: "0.00" does not equal
        // "0", but compareTo returns 0 for both, so every zero payout is skipped.
        if (blockInfo.getLastMining().compareTo(new BigDecimal("0")) == 0) {
            return;
        }

        try {

            //更新用户余额，挖矿的初始地址
            accountBalance(valriRexConfigure.getLastMiningAccountAddress(), valriRexConfigure.getContractAddress());

            //挖矿的帐户
            accountBalance(blockInfo.getRewardAddr(), valriRexConfigure.getContractAddress());

            // The parent hash is the block hash and the block number is the block height, so this
            // record is tied to the block rather than to a transaction.
            InternalTransaction internalTransaction = new InternalTransaction();
            internalTransaction.setParentTxHash(blockInfo.getHash());
            internalTransaction.setBlock(blockInfo.getHeight());
            // The block time in UTC; nanoseconds are always written as zeros.
            String age = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.000000000'Z'").withZone(ZoneOffset.UTC).format(blockInfo.getCreateTime().toInstant());
            internalTransaction.setAge(age);
            internalTransaction.setContract(valriRexConfigure.getContractAddress());
            internalTransaction.setFromAddress("BCBmine");
            internalTransaction.setToAddress(blockInfo.getRewardAddr());
            internalTransaction.setValue(blockInfo.getLastMining());
            // The coin code comes from the contract stored under the address "token-basic"; if
            // findByAddress returns null, getSymbol throws, the catch below logs it, and nothing
            // is saved.
            internalTransaction.setCoinCode(contractService.findByAddress("token-basic").getSymbol());
            internalTransaction.setMethodDesc("lastMining");
            // Num is fixed at 0 for every mining record.
            internalTransaction.setNum(0);
            internalTransaction.setRecordCreateTime(new Date());
            internalTransactionRepository.save(internalTransaction);
        } catch (Exception ex) {
            log.error("挖矿内部交易存储失败");
        }
    }


    /**
     * Processes one staged transaction id and returns true only after everything is saved and the
     * staging keys are cleared. It returns false when any of the three entries is missing, when
     * the parsed internal list holds a null entry, or when an exception escapes. The version is
     * chosen from the first internal entry with a non-empty key: "1.0" when
     * StringValueUtil.isNumber accepts that key, "2.0" otherwise, and "1.0" when no entry has a
     * key. Version-2 keys are slash-separated, and their second segment is a line number tying
     * each internal entry to one transaction in the list.
     */
    public boolean upgradeCreateBlockInfo(String txId) {

        // 获取tx数据
        Long blockHeight = 0L;
        try {

            String tranKey = StringValueUtil.appendString("tx:", txId);
            String transactionInfo = redisService.transferGain(tranKey);
            if (!StringUtils.isEmpty(transactionInfo)) {
                // The height comes from the first element of the tx array. recordTxCount runs
                // before the completeness check below, so an attempt that returns false for a
                // missing receipt or internal entry is still counted.
                blockHeight = JSONArray.parseArray(transactionInfo, TransactionInfo.class).get(0).getBlockHeight();
                recordTxCount(txId, blockHeight);
            }

            String receiptKey = StringValueUtil.appendString("receipt:", txId);
            String receiptMsg = redisService.transferGain(receiptKey);
            String internalKey = StringValueUtil.appendString("internal:", txId);
            String internalTransfer = redisService.transferGain(internalKey);
            // Returning here deletes nothing, so the staged data stays in Redis; the finally block
            // still releases the transfer lock.
            if (StringUtils.isEmpty(transactionInfo) || StringUtils.isEmpty(receiptMsg) || StringUtils.isEmpty(internalTransfer)) {
                return false;
            }

            // Key holding the address that replaces "validateAddress" receivers; it is deleted
            // during the cleanup at the end.
            String rewardKey = StringValueUtil.appendString(valriRexConfigure.getRedisTxReward(), txId);

            List<TransactionInfo> transactionInfoList = JSONArray.parseArray(transactionInfo, TransactionInfo.class);
            TransactionInfo transactionInfoReceipt = JSONObject.parseObject(receiptMsg, TransactionInfo.class);
            List<InternalTransaction> internalTransactions = JSONArray.parseArray(internalTransfer, InternalTransaction.class);
            String version = "1.0";
            // Only the first entry with a non-empty key decides the version; later keys are not
            // checked, so a list mixing key styles is handled entirely by the first one.
            if (!CollectionUtils.isEmpty(internalTransactions)) {
                for (InternalTransaction internalTransaction : internalTransactions) {
                    if (StringValueUtil.isEmpty(internalTransaction.getKey())) {
                        continue;
                    }
                    version = StringValueUtil.isNumber(internalTransaction.getKey()) ? "1.0" : "2.0";
                    break;
                }
            }
            log.info("解析txId：{},version:{}", txId, version);

            //避免同一个txId，存在最多两条
            int size = transactionInfoList.size();
            for (int index = 0; index < size; index++) {
                TransactionInfo transactionInfoTX = transactionInfoList.get(index);
                // Every transaction in the list receives the same receipt status, gas, fee and
                // outer data; in version 2 the outer data is then narrowed to this transaction's
                // line.
                transactionInfoTX.setStatus(transactionInfoReceipt.getStatus());


                transactionInfoTX.setGasUsed(transactionInfoReceipt.getGasUsed());
                transactionInfoTX.setGasLimit(transactionInfoReceipt.getGasLimit());
                transactionInfoTX.setFee(transactionInfoReceipt.getFee());
                transactionInfoTX.setOuterData(transactionInfoReceipt.getOuterData());
                // Only a successful receipt (status 1) with internal entries produces internal
                // records. Every transaction is still saved with the receipt's status, gas and fee.
                if (transactionInfoReceipt.getStatus() != null && transactionInfoReceipt.getStatus() == 1
                        && !CollectionUtils.isEmpty(internalTransactions)) {

                    //remove 异常状况
                    int transactionLine = transactionInfoTX.getLine() == null ? -1 : transactionInfoTX.getLine();
                    for (InternalTransaction internalTransaction : internalTransactions) {

                        // ObjectUtils.isEmpty is true for a null element. One null entry aborts
                        // the whole id after clearing its internal receipt data, and transactions
                        // saved in earlier iterations of the outer loop remain saved.
                        if (ObjectUtils.isEmpty(internalTransaction)) {
                            redisService.deleteInternalReceiptTx(txId);
                            redisService.resetReceiptSuccess(blockHeight.toString());
                            redisService.pushReceiptException(blockHeight);

                            return false;
                        }

                        //特殊处理内部交易
                        if ("transferFee".equalsIgnoreCase(internalTransaction.getMethodDesc()) && "2.0".equalsIgnoreCase(version)) {
                            continue;
                        }

                        int line = 0;
                        boolean isVersionOne = false;
                        if ("1.0".equalsIgnoreCase(version)) {
                            // 第一版本不考虑这个
                            isVersionOne = true;
                        } else if ("2.0".equalsIgnoreCase(version)) {
                            // 第二版本，根据Line信息进行相关信息处理
                            String[] keyArr = internalTransaction.getKey().split("/");
                            line = StringValueUtil.getIntValue(keyArr[1]);
                        }

                        // Each version-2 entry is processed only for the transaction whose line
                        // equals the entry's line; version-1 entries are processed for every
                        // transaction.
                        if (!isVersionOne && transactionLine != line) {
                            // 非第一版本，Line值不对应，直接过滤
                            continue;
                        }

                        if (!isVersionOne) {

                            // Rebuilds the outer data from the receipt each time: only receipt
                            // items whose key line equals this transaction's line are kept, with
                            // their "key" field removed, and no match sets the outer data to null.
                            // Because the rebuild discards an earlier entry's coinCode, the last
                            // matching entry's coin code is the one that remains.
                            String outData = transactionInfoReceipt.getOuterData();
                            if (!StringValueUtil.isEmpty(outData)) {
                                JSONArray outArray = new JSONArray();
                                JSONArray jsonArray = JSONArray.parseArray(outData);
                                for (int le = 0; le < jsonArray.size(); le++) {
                                    JSONObject object = jsonArray.getJSONObject(le);
                                    // Every receipt outer item needs a slash-separated "key"; one
                                    // missing or lacking a slash throws and fails the whole id.
                                    String[] keyArr = object.getString("key").split("/");
                                    int outLine = StringValueUtil.getIntValue(keyArr[1]);
                                    if (transactionLine == outLine) {
                                        object.remove("key");
                                        outArray.add(object);
                                    }
                                }
                                if (outArray.isEmpty()) {
                                    transactionInfoTX.setOuterData(null);
                                } else {
                                    transactionInfoTX.setOuterData(outArray.toString());
                                }
                            }
                        }

                        internalTransaction.setAge(transactionInfoTX.getTxTime());

                        String methodId = transactionInfoTX.getMethodId();

                        // For the listed method ids, the sender becomes COINBASE whatever the
                        // entry carried. Otherwise an empty sender falls back to the transaction's
                        // sender.
                        if (newToken1.equalsIgnoreCase(transactionInfoTX.getMethodId()) || newToken2.equalsIgnoreCase(methodId) || addSupply.equalsIgnoreCase(methodId) || bybTransfer.equalsIgnoreCase(methodId)) {
                            internalTransaction.setFromAddress(COINBASE);
                        } else {
                            internalTransaction.setFromAddress(StringValueUtil.isEmpty(internalTransaction.getFromAddress()) ? transactionInfoTX.getFrom() : internalTransaction.getFromAddress());
                        }

                        //单独处理
                        if (burn.equalsIgnoreCase(methodId)) {
                            internalTransaction.setToAddress(COINBASE);
                        }

                        // Internal transfers on these two fixed contract addresses are always
                        // labelled "CLT", overriding any supplied coin code.
                        if ("bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff".equalsIgnoreCase(internalTransaction.getContract()) || "bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds".equalsIgnoreCase(internalTransaction.getContract())) {
                            internalTransaction.setCoinCode("CLT");
                        }

                        // An empty coin code is resolved from the contract stored at the entry's
                        // contract address; an unknown contract gives the placeholder "...".
                        if (StringValueUtil.isEmpty(internalTransaction.getCoinCode())) {
                            String symbol = "...";
                            Contract contract = contractService.findByAddress(internalTransaction.getContract());
                            if (!ObjectUtils.isEmpty(contract)) {
                                symbol = contract.getSymbol();
                            }
                            internalTransaction.setCoinCode(symbol);
                        }


                        // Writes the coin code into every object of the transaction's outer data.
                        // In version 1 nothing resets the outer data between entries, so each
                        // entry overwrites the previous coinCode.
                        if (!StringValueUtil.isEmpty(internalTransaction.getCoinCode())) {
                            transactionInfoOuterData(transactionInfoTX, internalTransaction.getCoinCode());
                        }

                        // The receiver placeholder is replaced with the address stored under
                        // rewardKey. If that key is empty, the placeholder stays: its balance
                        // refresh is skipped below, but the entry is still saved with it.
                        if ("validateAddress".equalsIgnoreCase(internalTransaction.getToAddress())) {
                            String toAddress = redisService.getValueByKey(rewardKey);
                            if (!StringUtils.isEmpty(toAddress)) {
                                internalTransaction.setToAddress(toAddress);
                            }
                        }

                        // Failures are caught per entry, so a duplicate-key save or any other
                        // error is logged and the loop moves on to the next entry.
                        try {
                            //更新用户余额
                            if (!StringUtils.isEmpty(internalTransaction.getToAddress())) {
                                if (!internalTransaction.getToAddress().equals("validateAddress")) {
                                    accountBalance(internalTransaction.getToAddress(), internalTransaction.getContract());
                                }
                            }

                            if (!StringUtils.isEmpty(internalTransaction.getFromAddress())) {
                                accountBalance(internalTransaction.getFromAddress(), internalTransaction.getContract());
                            }

                            // Version-1 fee detection: a "transfer" sent by the transaction's own
                            // sender to an address known to RewardAddressRepository is typed FEE,
                            // and all other entries keep their type.
                            if (isVersionOne) {
                                //补充手续费记录
                                if (TRANSFER.equals(internalTransaction.getMethodDesc())) {
                                    if (internalTransaction.getFromAddress().equals(transactionInfoTX.getFrom())) {
                                        if (isRewardAddress(internalTransaction.getToAddress())) {
                                            internalTransaction.setType(FEE);
                                        }
                                    }
                                }
                            } else {
                                //第二版本，过滤切主币交易一致性高的
                                BigDecimal internalTransactionValue = internalTransaction.getValue() == null ? BigDecimal.ZERO : internalTransaction.getValue().multiply(BigDecimal.TEN.pow(9));
                                if (transactionInfoTX.getToContractAddr().equals(internalTransaction.getContract()) && transactionInfoTX.getFrom().equals(internalTransaction.getFromAddress()) &&
                                        internalTransaction.getToAddress().equals(transactionInfoTX.getTo()) && transactionInfoTX.getAmount().compareTo(internalTransactionValue) == 0
                                ) {
                                    continue;
                                }
                            }

                            // Entries on the configured Byb contract are never saved, but their
                            // balance refreshes above have already been queued.
                            if (valriRexConfigure.getBybContractAddress().equalsIgnoreCase(internalTransaction.getContract())) {
                                continue;
                            }
                            internalTransactionRepository.save(internalTransaction);
                        } catch (Exception ex) {
                            log.error("{}存储重复内部转账重复{}", txId, internalTransaction.getNum());
                        }
                    }
                }

                // Version 2 replaces the receipt fee with the per-line sum kept under the Redis
                // fee key; see tractionFee.
                if ("2.0".equals(version)) {
                    //交易手续费
                    tractionFee(transactionInfoTX, txId);
                }

                // The transaction is saved for every status; a duplicate or other save error is
                // logged and the next transaction is processed.
                try {
                    //更新用户余额
                    if (!StringUtils.isEmpty(transactionInfoTX.getTo())) {
                        accountBalance(transactionInfoTX.getTo(), transactionInfoTX.getToContractAddr());
                    }

                    if (!StringUtils.isEmpty(transactionInfoTX.getFrom())) {
                        accountBalance(transactionInfoTX.getFrom(), transactionInfoTX.getToContractAddr());
                    }

                    transactionInfoRepository.save(transactionInfoTX);
                } catch (Exception ex) {
                    log.error("{}存储交易数据重复{}", txId, transactionInfoTX.getNumber());
                }
            }

            //补充手续费数据用户余额
            if ("2.0".equalsIgnoreCase(version)) {
                for (InternalTransaction internalTransaction : internalTransactions) {
                    if ("transferFee".equalsIgnoreCase(internalTransaction.getMethodDesc())) {

                        try {

                            //更新用户余额
                            if (!StringValueUtil.isEmpty(internalTransaction.getFromAddress())) {
                                accountBalance(internalTransaction.getFromAddress(), valriRexConfigure.getContractAddress());
                            }

                            if (!StringValueUtil.isEmpty(internalTransaction.getToAddress())) {
                                accountBalance(internalTransaction.getToAddress(), valriRexConfigure.getContractAddress());
                            }

                            internalTransaction.setAge(transactionInfoList.get(0).getTxTime());
                            internalTransaction.setType(FEE);
                            internalTransactionRepository.save(internalTransaction);
                        } catch (Exception ex) {
                            log.error("{}存储交易数据重复{}", txId, internalTransaction.getNum());
                        }
                    }
                }
            }

            //feeHandle
            String redisKey = StringValueUtil.appendString(valriRexConfigure.getRedisFee(), txId);
            redisService.removeValueByKey(redisKey);
            redisService.deleteCountTrnsferByTxId(txId);
            redisService.deleteTransferTxSave(txId);
            redisService.transferDataDelete("internal:" + txId);
            redisService.transferDataDelete("tx:" + txId);
            redisService.transferDataDelete("receipt:" + txId);

            //区块奖励
            redisService.deleteBlockReward(String.valueOf(blockHeight));

            //接受者
            redisService.removeValueByKey(rewardKey);

            redisService.removeValueByKey(txId);
            redisService.transferTxDelete(txId);

        } catch (Exception e) {

            // Any escaped exception sends the height to the receipt exception queue and resets
            // both success flags; the height is 0 when the failure came before the tx entry was
            // read.
            String message = StringValueUtil.appendString("维护区块、收据、内部交易信息：", blockHeight == null ? "0" : blockHeight.toString());
            log.error(message, e);
            redisService.pushReceiptException(blockHeight);
            redisService.resetBlockSuccess(blockHeight.toString());
            redisService.resetReceiptSuccess(blockHeight.toString());

            return false;
        } finally {
            // Runs on every return path and on exceptions, so the per-id transfer lock is released
            // even when processing is abandoned.
            redisService.ulockTransfer(txId);
        }

        return true;
    }


    /**
     * True when RewardAddressRepository finds a record for the address; only the version-1 fee
     * tagging uses it.
     */
    private boolean isRewardAddress(String address) {
        return rewardAddressRepository.findByReward(address) != null;
    }


    /**
     * Replaces the transaction's fee with the sum of "value" fields from the fee entries for its
     * line. An empty stored value removes the key and keeps the receipt fee, and an empty array
     * also keeps it. Otherwise the fee is zeroed first, so no matching entry, or an exception
     * part-way through, leaves a fee of 0. For example, two matching entries with values 100 and
     * 250 give a fee of 350.
     */
    private void tractionFee(TransactionInfo transactionInfo, String txHash) {
        String redisKey = StringValueUtil.appendString(valriRexConfigure.getRedisFee(), txHash);
        String value = redisService.getValueByKey(redisKey);
        if (StringValueUtil.isEmpty(value)) {
            redisService.removeValueByKey(redisKey);
            return;
        }

        try {
            JSONArray data = JSONArray.parseArray(value);
            if (data == null || data.isEmpty()) {
                return;
            }
            BigDecimal transactionFee = BigDecimal.ZERO;
            transactionInfo.setFee(BigDecimal.ZERO);
            int tranLine = transactionInfo.getLine() == null ? 0 : transactionInfo.getLine();

            int size = data.size();
            boolean isCheck = false;
            for (int index = 0; index < size; index++) {
                JSONObject jsonObject = data.getJSONObject(index);
                // The key and value fields are stored encoded and must pass through
                // TransferUtil.decodeString before they can be split or parsed.
                String key = TransferUtil.decodeString(jsonObject.getString("key"));
                String regex = "/";
                if (StringValueUtil.isEmpty(key) || !key.contains(regex)) {
                    continue;
                }
                String[] keyArr = key.split(regex);
                if (keyArr.length != 4) {
                    continue;
                }
                int line = StringValueUtil.getIntValue(keyArr[1]);
                if (tranLine != line) {
                    continue;
                }

                //获取兼容字段信息
                JSONObject valueJson = JSONObject.parseObject(TransferUtil.decodeString(jsonObject.getString("value")));
                // The value is itself JSON, and its "receiptBytes" field is a further encoded JSON
                // object carrying the fee under "value"; a null receiptBytes throws and is logged
                // as a warning.
                JSONObject receiptBytes = JSONObject.parseObject(TransferUtil.decodeString(valueJson.getString("receiptBytes")));
                BigDecimal fee = receiptBytes.getBigDecimal("value");
                // A missing value adds zero rather than failing the sum.
                transactionFee = transactionFee.add(fee == null ? BigDecimal.ZERO : fee);
                isCheck = true;
            }
            if (isCheck) {
                transactionInfo.setFee(transactionFee);
            }
        } catch (Exception ex) {
            log.warn("级联交易手续费维护失败");
        }
    }

    /**
     * Variant of upgradeCreateBlockInfo with the same version and line handling and several
     * differences. It does no COINBASE rewriting by method id, no version-1 fee tagging, no
     * duplicate or Byb filtering and no Redis fee step. "validateAddress" receivers are resolved
     * from the block reward stored for the transaction's height. Version-2 "transferFee" entries
     * are saved without the FEE type. The success cleanup deletes only the counter, the save
     * marker and the three staged entries.
     */
    public boolean commonCreateBlockInfo(String txId) {
        // 获取tx数据
        Long blockHeight = 0L;
        try {
            String tx_msg = redisService.transferGain("tx:" + txId);
            if (!StringUtils.isEmpty(tx_msg)) {
                // Also reads the height from the first array element, and counts the attempt
                // before the completeness check.
                blockHeight = JSONArray.parseArray(tx_msg, TransactionInfo.class).get(0).getBlockHeight();
                recordTxCount(txId, blockHeight);
            }

            String receipt_msg = redisService.transferGain("receipt:" + txId);
            String internal_transfer = redisService.transferGain("internal:" + txId);
            if (
                    StringUtils.isEmpty(tx_msg) ||
                            StringUtils.isEmpty(receipt_msg) ||
                            StringUtils.isEmpty(internal_transfer)
            ) {
                return false;
            }

            List<TransactionInfo> transactionInfoList = JSONArray.parseArray(tx_msg, TransactionInfo.class);
            TransactionInfo transactionInfoReceipt = JSONObject.parseObject(receipt_msg, TransactionInfo.class);
            List<InternalTransaction> internalTransactions = JSONArray.parseArray(internal_transfer, InternalTransaction.class);
            String version = "1.0";
            if (!CollectionUtils.isEmpty(internalTransactions)) {
                for (InternalTransaction internalTransaction : internalTransactions) {
                    if (StringValueUtil.isEmpty(internalTransaction.getKey())) {
                        continue;
                    }
                    version = StringValueUtil.isNumber(internalTransaction.getKey()) ? "1.0" : "2.0";
                    break;
                }
            }
            log.info("解析txId：{},version:{}", txId, version);

            //避免同一个txId，存在最多两条
            for (int index = 0; index < transactionInfoList.size(); index++) {
                TransactionInfo transactionInfoTX = transactionInfoList.get(index);
                transactionInfoTX.setStatus(transactionInfoReceipt.getStatus());


                transactionInfoTX.setGasUsed(transactionInfoReceipt.getGasUsed());
                transactionInfoTX.setGasLimit(transactionInfoReceipt.getGasLimit());
                transactionInfoTX.setFee(transactionInfoReceipt.getFee());
                transactionInfoTX.setOuterData(transactionInfoReceipt.getOuterData());
                if (transactionInfoReceipt.getStatus() != null && transactionInfoReceipt.getStatus() == 1
                        && !CollectionUtils.isEmpty(internalTransactions)) {

                    //remove 异常状况
                    int transactionLine = transactionInfoTX.getLine() == null ? -1 : transactionInfoTX.getLine();
                    for (InternalTransaction internalTransaction : internalTransactions) {

                        // A null entry aborts the id, as in upgradeCreateBlockInfo, leaving
                        // transactions from earlier iterations saved.
                        if (ObjectUtils.isEmpty(internalTransaction)) {
                            redisService.deleteInternalReceiptTx(txId);
                            redisService.pushReceiptException(blockHeight);
                            redisService.resetReceiptSuccess(blockHeight.toString());
                            return false;
                        }

                        //特殊处理内部交易
                        if ("transferFee".equalsIgnoreCase(internalTransaction.getMethodDesc()) && "2.0".equalsIgnoreCase(version)) {
                            continue;
                        }

                        int line = 0;
                        boolean isVersionOne = false;
                        if ("1.0".equalsIgnoreCase(version)) {
                            // 第一版本不考虑这个
                            isVersionOne = true;
                        } else if ("2.0".equalsIgnoreCase(version)) {
                            // 第二版本，根据Line信息进行相关信息处理
                            String[] keyArr = internalTransaction.getKey().split("/");
                            line = StringValueUtil.getIntValue(keyArr[1]);
                        }

                        if (!isVersionOne && transactionLine != line) {
                            // 非第一版本，Line值不对应，直接过滤
                            continue;
                        }

                        if (!isVersionOne) {

                            String outData = transactionInfoReceipt.getOuterData();
                            if (!StringValueUtil.isEmpty(outData)) {
                                JSONArray outArray = new JSONArray();
                                JSONArray jsonArray = JSONArray.parseArray(outData);
                                for (int json = 0; json < jsonArray.size(); json++) {
                                    JSONObject object = jsonArray.getJSONObject(json);
                                    // Same per-line narrowing as upgradeCreateBlockInfo: each item
                                    // needs a slash-separated key, and the last matching entry's
                                    // coin code remains after transactionInfoOuterData.
                                    int outLine = StringValueUtil.getIntValue(object.getString("key").split("/")[1]);
                                    if (transactionLine == outLine) {
                                        object.remove("key");
                                        outArray.add(object);
                                    }
                                }
                                if (outArray.isEmpty()) {
                                    transactionInfoTX.setOuterData(null);
                                } else {
                                    transactionInfoTX.setOuterData(outArray.toJSONString());
                                }
                            }
                        }

                        internalTransaction.setAge(transactionInfoTX.getTxTime());

                        // Unlike upgradeCreateBlockInfo, the sender is never replaced by COINBASE;
                        // only an empty sender falls back to the transaction's sender.
                        internalTransaction.setFromAddress(StringValueUtil.isEmpty(internalTransaction.getFromAddress()) ? transactionInfoTX.getFrom() : internalTransaction.getFromAddress());
                        if ("bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff".equalsIgnoreCase(internalTransaction.getContract()) || "bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds".equalsIgnoreCase(internalTransaction.getContract())) {
                            internalTransaction.setCoinCode("CLT");
                        }

                        if (StringValueUtil.isEmpty(internalTransaction.getCoinCode())) {
                            Contract contract = contractService.findByAddress(internalTransaction.getContract());
                            String symbol = "...";
                            if (!ObjectUtils.isEmpty(contract)) {
                                symbol = contract.getSymbol();
                            }
                            internalTransaction.setCoinCode(symbol);
                        }


                        if (!StringValueUtil.isEmpty(internalTransaction.getCoinCode())) {
                            transactionInfoOuterData(transactionInfoTX, internalTransaction.getCoinCode());
                        }

                        if ("validateAddress".equalsIgnoreCase(internalTransaction.getToAddress())) {
                            // The reward address is looked up by the transaction's block height
                            // and deleted as soon as it is used, so within one height only the
                            // first "validateAddress" entry that finds it is resolved.
                            String toAddress = redisService.gainBlockReward(transactionInfoTX.getBlockHeight().toString());
                            if (!StringUtils.isEmpty(toAddress)) {
                                internalTransaction.setToAddress(toAddress);
                                redisService.deleteBlockReward(transactionInfoTX.getBlockHeight().toString());
                            }
                        }
                        try {
                            //更新用户余额
                            if (!StringUtils.isEmpty(internalTransaction.getFromAddress())) {
                                accountBalance(internalTransaction.getFromAddress(), internalTransaction.getContract());
                            }

                            if (!StringUtils.isEmpty(internalTransaction.getToAddress())) {
                                if (!internalTransaction.getToAddress().equals("validateAddress"))
                                    accountBalance(internalTransaction.getToAddress(), internalTransaction.getContract());
                            }
                            // Every entry that passes the line filter is saved; there is no
                            // duplicate or contract filter in this variant.
                            internalTransactionRepository.save(internalTransaction);
                        } catch (Exception ex) {
                            log.error("{}存储重复内部转账重复{}", txId, internalTransaction.getNum());
                        }
                    }
                    // The block reward is deleted once this transaction's entries are done, whatever
                    // happened, so a later "validateAddress" entry of the transaction still finds it.
                    redisService.deleteBlockReward(transactionInfoTX.getBlockHeight().toString());
                }

                try {
                    //更新用户余额
                    if (!StringUtils.isEmpty(transactionInfoTX.getFrom())) {
                        accountBalance(transactionInfoTX.getFrom(), transactionInfoTX.getToContractAddr());
                    }

                    if (!StringUtils.isEmpty(transactionInfoTX.getTo())) {
                        accountBalance(transactionInfoTX.getTo(), transactionInfoTX.getToContractAddr());
                    }

                    transactionInfoRepository.save(transactionInfoTX);
                } catch (Exception ex) {
                    log.error("{}存储交易数据重复{}", txId, transactionInfoTX.getNumber());
                }
            }

            //补充手续费数据用户余额
            for (InternalTransaction internalTransaction : internalTransactions) {
                // The version check sits inside the loop, so the loop runs in version 1 too but
                // saves nothing. Fee entries keep whatever type they were parsed with.
                if ("transferFee".equalsIgnoreCase(internalTransaction.getMethodDesc()) && "2.0".equalsIgnoreCase(version)) {
                    try {

                        //更新用户余额
                        if (!StringValueUtil.isEmpty(internalTransaction.getFromAddress())) {
                            accountBalance(internalTransaction.getFromAddress(), valriRexConfigure.getContractAddress());
                        }

                        if (!StringValueUtil.isEmpty(internalTransaction.getToAddress())) {
                            accountBalance(internalTransaction.getToAddress(), valriRexConfigure.getContractAddress());
                        }

                        // The age comes from the first transaction even when the id has several.
                        internalTransaction.setAge(transactionInfoList.get(0).getTxTime());

                        internalTransactionRepository.save(internalTransaction);
                    } catch (Exception ex) {
                        log.error("{}存储交易数据重复{}", txId, internalTransaction.getNum());
                    }
                }
            }
            redisService.deleteCountTrnsferByTxId(txId);
            redisService.deleteTransferTxSave(txId);
            redisService.transferDataDelete("internal:" + txId);
            redisService.transferDataDelete("tx:" + txId);
            redisService.transferDataDelete("receipt:" + txId);

        } catch (Exception e) {
            log.error("维护区块、收据、内部交易信息：" + blockHeight, e);
            redisService.pushReceiptException(blockHeight);
            redisService.resetBlockSuccess(blockHeight.toString());
            redisService.resetReceiptSuccess(blockHeight.toString());
            return false;
        } finally {
            redisService.ulockTransfer(txId);
        }

        return true;
    }


    /**
     * Upserts the fee summary for one block height. Null lastMining or totalFee become "0", and
     * totalTxhash is truncated to a long. The fee is scaled down by 10^9: totalFee 2500000000
     * gives "2.5". Dividing by a power of ten always terminates, so the plain divide never throws.
     */
    public void createBlockFee(Long blockHeight, BigDecimal lastMining, BigDecimal totalFee, Date age, BigDecimal totalTxhash) {

        if (blockHeight == null) {
            return;
        }

        String blockLastMining;
        if (lastMining == null) {
            blockLastMining = "0";
        } else {
            blockLastMining = lastMining.toPlainString();
        }

        String fee;
        if (totalFee == null) {
            fee = "0";
        } else {
            fee = totalFee.divide(new BigDecimal("1000000000")).toPlainString();
        }

        BlockFee blockFee = BlockFee.builder()
                .fee(fee)
                .blockHeight(blockHeight)
                .totalTxHash(totalTxhash == null ? 0L : totalTxhash.longValue())
                .lastMining(blockLastMining)
                .age(age).build();
        // When the insert fails, for example on an existing height, the stored record is loaded
        // and only the non-null inputs overwrite it, so a null input keeps the stored value
        // instead of writing "0". If findByBlockHeight returns null, the first non-null field
        // update throws out of this method.
        try {
            blockFeeRepository.save(blockFee);
        } catch (Exception ex) {
            // 已存在时更新原有记录
            blockFee = blockFeeRepository.findByBlockHeight(blockHeight);
            if (lastMining != null) {
                blockFee.setLastMining(lastMining.toPlainString());
            }

            if (totalFee != null) {
                blockFee.setFee(fee);
            }

            if (age != null) {
                blockFee.setAge(age);
            }
            if (totalTxhash != null) {
                blockFee.setTotalTxHash(totalTxhash.longValue());
            }

            try {
                blockFeeRepository.save(blockFee);
            } catch (Exception innerEx) {
                log.error("更新区块费用重复");
            }
        }

    }

    /**
     * Older single-transaction variant: the tx entry is one JSON object rather than an array, and
     * there is no version, line or fee-key handling. Only status 1 copies the receipt's gas, fee
     * and outer data and processes internal entries; other statuses copy just the status. A null
     * status makes intValue throw, which fails the id through the catch. The transaction itself is
     * saved for any status.
     */
    public boolean generaterTransfer(String txId) throws Exception {

        // 获取tx数据
        Long blockHeight = 0L;
        try {
            String tx_msg = redisService.transferGain("tx:" + txId);
            if (!StringUtils.isEmpty(tx_msg)) {
                // The tx JSON is parsed twice, once to count the attempt and once for the height;
                // the count is recorded before the completeness check.
                recordTxCount(txId, JSONObject.parseObject(tx_msg, TransactionInfo.class).getBlockHeight());
                blockHeight = JSONObject.parseObject(tx_msg, TransactionInfo.class).getBlockHeight();
            }

            String receipt_msg = redisService.transferGain("receipt:" + txId);
            String internal_transfer = redisService.transferGain("internal:" + txId);
            if (
                    StringUtils.isEmpty(tx_msg) ||
                            StringUtils.isEmpty(receipt_msg) ||
                            StringUtils.isEmpty(internal_transfer)
            ) {
                return false;
            }

            TransactionInfo transactionInfoTX = JSONObject.parseObject(tx_msg, TransactionInfo.class);
            TransactionInfo transactionInfoReceipt = JSONObject.parseObject(receipt_msg, TransactionInfo.class);

            transactionInfoTX.setStatus(transactionInfoReceipt.getStatus());

            // 如果交易成功，往下进行
            if (transactionInfoReceipt.getStatus().intValue() == 1) {
                transactionInfoTX.setGasUsed(transactionInfoReceipt.getGasUsed());
                transactionInfoTX.setGasLimit(transactionInfoReceipt.getGasLimit());
                transactionInfoTX.setFee(transactionInfoReceipt.getFee());
                transactionInfoTX.setOuterData(transactionInfoReceipt.getOuterData());

                List<InternalTransaction> internalTransactions = JSONArray.parseArray(internal_transfer, InternalTransaction.class);
                if (!CollectionUtils.isEmpty(internalTransactions)) {
                    for (InternalTransaction internalTransaction : internalTransactions) {
                        if (ObjectUtils.isEmpty(internalTransaction)) {
                            redisService.pushReceiptException(blockHeight);
                            redisService.deleteInternalReceiptTx(txId);
                            redisService.resetReceiptSuccess(blockHeight.toString());
                            return false;
                        }

                        internalTransaction.setAge(transactionInfoTX.getTxTime());
                        // The sender falls back to the transaction's sender only when it is the
                        // literal text "null". A sender that is truly null makes equals throw,
                        // failing the whole id through the outer catch.
                        internalTransaction.setFromAddress(internalTransaction.getFromAddress().equals("null") ? transactionInfoTX.getFrom() : internalTransaction.getFromAddress());
                        // These comparisons are case-sensitive, unlike the equalsIgnoreCase checks
                        // in the other two variants, and a null contract throws.
                        if (internalTransaction.getContract().equals("bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff") || internalTransaction.getContract().equals("bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds")
                        ) {
                            internalTransaction.setCoinCode("CLT");
                        }


                        // A coin code that is empty or the literal text "null" is resolved from
                        // the contract store, with "..." when no contract exists.
                        if (ObjectUtils.isEmpty(internalTransaction.getCoinCode()) || internalTransaction.getCoinCode().equals("null")) {
                            Contract contract = contractService.findByAddress(internalTransaction.getContract());
                            String symbol = "...";
                            if (!ObjectUtils.isEmpty(contract)) {
                                symbol = contract.getSymbol();
                            }
                            internalTransaction.setCoinCode(symbol);
                        }


                        if (!StringValueUtil.isEmpty(internalTransaction.getCoinCode())) {
                            // 修改OuterData，多增加一个coinCode
                            transactionInfoOuterData(transactionInfoTX, internalTransaction.getCoinCode());
                        }

                        // A null receiver throws here. "validateAddress" is resolved from the
                        // block reward at the transaction's height, which is deleted once used.
                        if (internalTransaction.getToAddress().equalsIgnoreCase("validateAddress")) {
                            String toAddress = redisService.gainBlockReward(transactionInfoTX.getBlockHeight().toString());
                            if (!StringUtils.isEmpty(toAddress)) {
                                internalTransaction.setToAddress(toAddress);
                                redisService.deleteBlockReward(transactionInfoTX.getBlockHeight().toString());
                            }
                        }

                        // Per-entry failures are logged and skipped; both catch branches behave
                        // the same.
                        try {
                            //更新用户余额
                            if (!StringUtils.isEmpty(internalTransaction.getFromAddress())) {
                                log.info("internalTransactionRepository:地址账户余额更新：地址{}，合约：{}，区块：{}", internalTransaction.getFromAddress(), internalTransaction.getContract(), blockHeight);
                                accountBalance(internalTransaction.getFromAddress(), internalTransaction.getContract());
                            }

                            if (!StringUtils.isEmpty(internalTransaction.getToAddress())) {
                                if (!internalTransaction.getToAddress().equals("validateAddress")) {
                                    log.info("internalTransactionRepository:地址账户余额更新：地址{}，合约：{}，区块：{}", internalTransaction.getToAddress(), internalTransaction.getContract(), blockHeight);
                                    accountBalance(internalTransaction.getToAddress(), internalTransaction.getContract());
                                }
                            }

                            internalTransactionRepository.save(internalTransaction);
                        } catch (DuplicateKeyException ex) {
                            log.error("存储重复内部转账重复");
                        } catch (Exception ex) {
                            log.error("存储重复内部转账重复");
                        }
                    }
                    // Deleted once this transaction's entries are done, as in commonCreateBlockInfo.
                    redisService.deleteBlockReward(transactionInfoTX.getBlockHeight().toString());
                }
            }

            try {
                //更新用户余额
                if (!StringUtils.isEmpty(transactionInfoTX.getFrom())) {
                    log.info("transactionInfoRepository:地址账户余额更新：地址{}，合约：{}，区块：{}", transactionInfoTX.getFrom(), transactionInfoTX.getToContractAddr(), blockHeight);
                    accountBalance(transactionInfoTX.getFrom(), transactionInfoTX.getToContractAddr());
                }

                if (!StringUtils.isEmpty(transactionInfoTX.getTo())) {
                    log.info("transactionInfoRepository:地址账户余额更新：地址{}，合约：{}，区块：{}", transactionInfoTX.getTo(), transactionInfoTX.getToContractAddr(), blockHeight);
                    accountBalance(transactionInfoTX.getTo(), transactionInfoTX.getToContractAddr());
                }
                transactionInfoRepository.save(transactionInfoTX);
            } catch (DuplicateKeyException ex) {
                log.error("存储交易数据重复");
            } catch (Exception ex) {
                log.error("存储交易数据重复");
            }

            // Success cleanup removes the counter, the save marker and the three staged entries;
            // failure paths leave the staged entries in Redis.
            redisService.deleteCountTrnsferByTxId(txId);
            redisService.deleteTransferTxSave(txId);
            redisService.transferDataDelete("internal:" + txId);
            redisService.transferDataDelete("tx:" + txId);
            redisService.transferDataDelete("receipt:" + txId);
        } catch (Exception e) {
            redisService.pushReceiptException(blockHeight);
            redisService.resetBlockSuccess(blockHeight.toString());
            redisService.resetReceiptSuccess(blockHeight.toString());
            log.error("构建交易失败" + e);
            e.printStackTrace();
            return false;
        } finally {
            redisService.ulockTransfer(txId);
        }

        return true;
    }

    /**
     * Adds or overwrites a "coinCode" field on every non-empty object in the transaction's
     * outer-data JSON array and writes the array back. Null or empty elements are left as they
     * are. For example, [{"a":1},{}] with "ABC" becomes [{"a":1,"coinCode":"ABC"},{}]. Nothing
     * happens when the transaction, the coin code or the outer data is empty.
     */
    public void transactionInfoOuterData(TransactionInfo transactionInfo, String coinCode) {
        if (transactionInfo == null || StringValueUtil.isEmpty(coinCode) || StringValueUtil.isEmpty(transactionInfo.getOuterData())) {
            return;
        }

        String outerData = transactionInfo.getOuterData();
        JSONArray jsonArray = JSONArray.parseArray(outerData);
        for (int index = 0; index < jsonArray.size(); index++) {
            JSONObject outObj = jsonArray.getJSONObject(index);
            if (outObj == null || outObj.isEmpty()) {
                continue;
            }
            outObj.put("coinCode", coinCode);
        }
        transactionInfo.setOuterData(jsonArray.toString());
    }

    /**
     * Standalone routine, not used by the Spring flow, that rewrites a fixed sample text and
     * prints it. When the text contains "...", the first occurrence is replaced by "ds". Otherwise
     * a coinCode line holding "..." is inserted right after the opening brace. The "\\n\\t" pieces
     * in the literal are backslash text, not real newlines or tabs.
     */
    public static void main(String[] args) {
        String arg = "{\\n\\tcoinCode: ...\\n\\tname: accountItem\\n\\tcontractAddress: bcbtest57Hxh9KLKi2QU4RztWNAvJvN1GMH38LMR\\n\\treceiptBytes：\\n\\t{\\n\\t\\tuserAddress:bcbtest3K6VKjZTQC2UsTPuTWBkBKPG9vsW59HZ6\\n\\t\\tamount:{\\\"v\\\":1000000000}\\n\\t\\tnewBalance:{\\\"v\\\":104000000000}\\n\\t\\toldBalance:{\\\"v\\\":105000000000}\\n\\t}\\n\\treceiptHash: 3081C67BE178FB7AE67CBB7EDB53C14E16D3734E6B41E3F1F47E1A44C28BFFE4\\n}\\n";
        // Only text beginning with "{" is handled; anything else prints nothing.
        if (!arg.startsWith("{")) {
            return;
        }

        if (arg.indexOf("...") != -1) {
            // replaceFirst takes a regular expression, so the dots are escaped to match three
            // literal periods rather than any three characters.
            arg = arg.replaceFirst("\\.\\.\\.", "ds");
            System.out.println(arg);
        } else {

            StringBuilder builder = new StringBuilder();
            builder.append("\\n\\t")
                    .append("coinCode: ")
                    .append("...");

            StringBuilder agrBuilder = new StringBuilder();
            // Drops the leading "{" so it is not doubled when the prefix, which starts with its
            // own "{", is added back in front.
            arg = arg.substring(1);

            agrBuilder.append("{")
                    .append(builder)
                    .append(arg);


            System.out.println(agrBuilder.toString());
        }

    }


    /**
     * Counts an attempt for the id against a threshold that depends on how far the transaction's
     * block is behind the receipt download height. With a receipt height of 50000, block 45000 is
     * 5000 behind, under 10000, and uses 10; block 30000 is 20000 behind and uses 0. A block ahead
     * of the receipt height gives a negative difference and also uses 10. When the check returns
     * true, the height is queued as a receipt exception and its receipt success flag is reset. A
     * null height makes the subtraction throw.
     */
    public void recordTxCount(String txId, Long blockHeight) throws Exception {
        Long receiptHeigth = redisService.gainDownReceiptHeight();
        if (receiptHeigth - blockHeight < 10000) {
            if (redisService.checkCountTrnsferByTxId(txId, 10)) {
                redisService.pushReceiptException(blockHeight);
                redisService.resetReceiptSuccess(blockHeight.toString());
            }
        } else {
            if (redisService.checkCountTrnsferByTxId(txId, 0)) {
                redisService.pushReceiptException(blockHeight);
                redisService.resetReceiptSuccess(blockHeight.toString());
            }
        }
    }

    public void contractUpdate(Contract contract) throws Exception {
        try {
            // Waits, sleeping 5 ms per round, for as long as lockTxHash returns true for the
            // contract address. The finally block releases the address lock even if the wait is
            // interrupted and the InterruptedException escapes.
            while (redisService.lockTxHash(contract.getAddress())) {
                Thread.sleep(5);
            }
            Query query = new Query();
            query.addCriteria(Criteria.where("address").is(contract.getAddress()));
            // Sets only initSupply on the first contract with this address and leaves all other
            // fields as they are; with no matching document nothing is written, since no upsert is
            // requested.
            Update update = Update.update("initSupply", contract.getInitSupply());
            mongoTemplate.updateFirst(query, update, Contract.class);
        } finally {
            redisService.ulock(contract.getAddress());
        }
    }

    /**
     * Inserts the contract only when none exists at its address, so an existing record is never
     * overwritten. It waits on the same per-address lock as contractUpdate, so these lookups and
     * saves do not interleave with other callers holding that lock.
     */
    public void contractSave(Contract contract) throws Exception {
        try {
            while (redisService.lockTxHash(contract.getAddress())) {
                Thread.sleep(5);
            }
            Contract contractTemp = contractRepository.findByAddress(contract.getAddress());
            if (ObjectUtils.isEmpty(contractTemp)) {
                contractRepository.save(contract);
            }
        } finally {
            redisService.ulock(contract.getAddress());
        }
    }

    /**
     * Queues a balance refresh rather than computing one. It looks the token up with findByName,
     * and acts only when a contract with a non-empty symbol is found. It records "address_token",
     * for example "A_T", through accountAddressSave. It then publishes a BalanceDto whose balance
     * is the literal text "null" through setAccountBalanceMessage. An empty address or token does
     * nothing, and an unknown token is only logged.
     */
    public void accountBalance(String address, String token) {
        if (ObjectUtils.isEmpty(token)) {
            return;
        }

        if (ObjectUtils.isEmpty(address)) {
            return;
        }


        Contract contract = contractService.findByName(token);
        if (!ObjectUtils.isEmpty(contract) && !StringUtils.isEmpty(contract.getSymbol())) {
            // 统一地址缓存
            BalanceDto balanceDto = new BalanceDto();
            balanceDto.setAddress(address);
            balanceDto.setToken(token);
            balanceDto.setBalance("null");

            redisService.accountAddressSave(address + "_" + token);
            log.info("余额更新缓存1：{},时间：{}", address + "-" + token, System.currentTimeMillis());
            redisService.setAccountBalanceMessage(JSONObject.toJSONString(balanceDto));
        } else {
            log.info("地址账户余额更新：{}，{}获取Contract失败", address, token);
        }

    }


    /**
     * Same checks and address record as accountBalance, but the BalanceDto is sent through
     * setBalanceAddressMessage instead, and no timing line is logged.
     */
    public void updateAddressBalance(String address, String token) {
        if (ObjectUtils.isEmpty(token)) {
            return;
        }

        if (ObjectUtils.isEmpty(address)) {
            return;
        }

        Contract contract = contractService.findByName(token);
        if (!ObjectUtils.isEmpty(contract) && !StringUtils.isEmpty(contract.getSymbol())) {
            // 统一地址缓存
            BalanceDto balanceDto = new BalanceDto();
            balanceDto.setAddress(address);
            balanceDto.setToken(token);
            balanceDto.setBalance("null");

            redisService.accountAddressSave(address + "_" + token);

            redisService.setBalanceAddressMessage(JSONObject.toJSONString(balanceDto));
        } else {
            log.info("地址账户余额更新：{}，{}获取Contract失败", address, token);
        }

    }

    /**
     * Ensures each reward address has a record. A missing one is created from the input's name and
     * reward only, while an existing one is saved back unchanged, so its stored name is not
     * replaced. Each item's failure is logged and the loop continues; a null set throws before any
     * item is processed.
     */
    public void saveReward(Set<RewardAddress> rewardAddressSet) {
        for (RewardAddress rewardAddress : rewardAddressSet) {
            try {
                RewardAddress address = rewardAddressRepository.findByReward(rewardAddress.getReward());
                if (address == null) {
                    address = RewardAddress.builder()
                            .name(rewardAddress.getName())
                            .reward(rewardAddress.getReward())
                            .build();
                }
                rewardAddressRepository.save(address);
            } catch (Exception ex) {
                log.info("手续费节点信息重复维护{}", rewardAddress.getReward());
            }
        }
    }
}
