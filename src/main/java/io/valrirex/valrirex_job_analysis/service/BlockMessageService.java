/*
 * Turns a block JSON message into a stored block record plus per-transaction data queued in Redis.
 * Each of the three async entry points parses the header with parseBlockChain, turns the raw
 * transactions into TransactionInfo rows with its own parser, stores the rows in Redis and
 * notifies CommonService, then saves the block under a per-height Redis lock and records fee and
 * mining data. Raw transactions are dot-separated strings whose third part is Base58-encoded RLP;
 * the v1 and v2 decoders rebuild each call and derive the sender address from the signer's public
 * key. Any failure turns the block into an exception record.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.Configure.ValriRexReceiptConfigure;
import io.valrirex.valrirex_job_analysis.domain.dto.TxDataOrigain;
import io.valrirex.valrirex_job_analysis.domain.dto.ValidatorDto;
import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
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
import io.valrirex.valrirex_job_analysis.manager.BlockManager;
import io.valrirex.valrirex_job_analysis.utils.ParserBcbTx;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;
import io.valrirex.valrirex_job_analysis.utils.sha3.Sha3Util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bitcoinj.core.Base58;
import org.bouncycastle.jcajce.provider.digest.SHA3;
import org.ethereum.util.DecodeResult;
import org.ethereum.util.RLP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

/**
 * Its only fields are the static logger and injected collaborators, so the async methods running
 * at once on taskBlockExecutor share only the services, Redis and the repositories.
 */
@Service
public class BlockMessageService {

    private final static Logger log = LoggerFactory.getLogger(BlockMessageService.class);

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

    /**
     * Holds the block progress markers (success record, task queue, repeat set, exception set and
     * list), the per-height save lock and the transaction data stored under "tx:" plus the
     * transaction id.
     */
    @Autowired
    RedisService redisService;

    @Autowired
    CommonService commonService;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Autowired
    MethodRepository methodRepository;

    /**
     * Supplies the Redis key prefix under which each transaction id is mapped to its block's
     * reward address.
     */
    @Autowired
    ValriRexConfigure valriRexConfigure;

    /**
     * Builds the TransactionInfo list for blockTx only; the other two entry points parse
     * transactions in this class.
     */
    @Autowired
    private BlockManager  blockManager;


    /**
     * Parses one block whose rows come from BlockManager.preparTransaction. Returns true once
     * everything is stored; any exception is logged, recorded through parserExceptionBlock and
     * answered with false instead of being rethrown. The finally block removes the height from the
     * task queue and repeat set whether parsing worked or not, so a failed block stays only in the
     * exception set and list. block must be a decimal height, since the catch and finally paths
     * both read it with Long.parseLong.
     */
    @Async("taskBlockExecutor")
    public Boolean blockTx(String block, String blockMessage) throws Exception {
        try {
            log.info(Thread.currentThread().getName() + "开始解析区块：" + block);
            // Marked before parsing; if a later step throws, parserExceptionBlock undoes it with
            // resetBlockSuccess.
            redisService.recordBlockSucess(block);
            BlockInfo blockInfo = parseBlockChain(blockMessage);
            // A null or empty list skips every Redis transaction write and leaves totalTxHash at
            // zero, but the block itself is still saved.
            List<TransactionInfo> txTransferList=blockManager.preparTransaction(blockMessage, blockInfo.getHeight());
            BigDecimal totalTxHash = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(txTransferList)) {
                // Overwrites the header's num_txs with the number of rows, so two rows sharing a
                // txId are both counted.
                blockInfo.setTxCount(txTransferList.size());
                redisService.blockRewardSave(blockInfo.getHeight().toString(), blockInfo.getRewardAddr());
                // Rows are grouped by txId, keeping their order within each group; HashMap gives
                // no order between groups. Example: rows with ids A, B, A give A to [row 1, row 3]
                // and B to [row 2].
                Map<String,List<TransactionInfo>> transactionMap=new HashMap<>();
                int index = 0;
                while ( index < txTransferList.size()) {
                    TransactionInfo transactionInfo = txTransferList.get(index);
                    String txId = transactionInfo.getTxId();
                    log.info("区块：{}，txId：{}", block, txId);
                    List<TransactionInfo> transactionInfoList = transactionMap.get(txId);
                    if(transactionInfoList == null){
                        transactionInfoList = new ArrayList<>();
                        transactionMap.put(transactionInfo.getTxId(),transactionInfoList);
                    }
                    transactionInfoList.add(transactionInfo);
                    index++;
                }
                Set<Map.Entry<String,List<TransactionInfo>>> entrySet =transactionMap.entrySet();
                // Counts distinct ids, so the A, B, A example gives 2; this count goes to
                // createBlockFee.
                totalTxHash = new BigDecimal(transactionMap.size());
                for(Map.Entry<String,List<TransactionInfo>> entry : entrySet){
                    // Each id is mapped to the block's reward address, its rows are stored as one
                    // JSON array under "tx:" plus the id, and the id is queued with transferTxSave
                    // before CommonService is told about it.
                    String txRewardKey =StringValueUtil.appendString(valriRexConfigure.getRedisTxReward(),entry.getKey());
                    redisService.setValueByKey(txRewardKey, blockInfo.getRewardAddr());
                    String transferKey = StringValueUtil.appendString("tx:",entry.getKey());
                    redisService.transferDataSave(transferKey, JSONArray.toJSONString(entry.getValue()));
                    redisService.transferTxSave(entry.getKey());
                    // This entry point uses upgradeCreateBlockInfo; analysisBlock uses
                    // commonCreateBlockInfo and analysisBlockMessage uses generaterTransfer.
                    commonService.upgradeCreateBlockInfo(entry.getKey());
                }
            }
            // The block row is written only after all transactions are queued, so a failure in any
            // transaction leaves no block row from this run.
            blockInfoSave(blockInfo);
            commonService.createBlockFee(Long.parseLong(block), blockInfo.getLastMining(), null, blockInfo.getCreateTime(),totalTxHash);
            commonService.createBlockLastMining(blockInfo);
            // Removes the height from the Redis exception set that parserExceptionBlock fills, so
            // a block that failed before and now succeeds is no longer listed there.
            redisService.deleteExceptonBlockToSet(blockInfo.getHeight().toString());
            return true;
        } catch (Exception e) {
            log.info("区块数据失败：" + block, e);
            // An exception thrown while recording the failure still propagates; the finally block
            // runs in either case.
            parserExceptionBlock(Long.parseLong(block));
        } finally {
            redisService.deleteTaskBlockQueue(Long.parseLong(block));
            redisService.deleteRepeatBlock(block);
        }
        return false;
    }

    /**
     * Same flow as blockTx, but rows come from parseTransactionInfo, which decodes v1 and v2
     * transaction strings here and throws on a failed decode or an unknown method id. The height
     * from StringValueUtil.getIntValue(block) is used only in that error message.
     */
    @Async("taskBlockExecutor")
    public Boolean analysisBlock(String block, String blockMessage) throws Exception {
        try {
            log.info(Thread.currentThread().getName() + "开始解析区块：" + block);
            redisService.recordBlockSucess(block);
            BlockInfo blockInfo = parseBlockChain(blockMessage);
            List<TransactionInfo> txTransferList = parseTransactionInfo(blockMessage,StringValueUtil.getIntValue(block));
            // The reward address is saved under the height only when the block has at least one
            // row.
            if (!(txTransferList == null || txTransferList.isEmpty())) {
                blockInfo.setTxCount(txTransferList.size());
                redisService.blockRewardSave(blockInfo.getHeight().toString(), blockInfo.getRewardAddr());
            }
            BigDecimal totalTxHash = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(txTransferList)) {
                Map<String, List<TransactionInfo>> transactionMap = new HashMap<>();
                int i = 0;
                while (i < txTransferList.size()) {
                    TransactionInfo transactionInfo = txTransferList.get(i);
                    log.info("区块：{}，txId：{}", block, transactionInfo.getTxId());
                    List<TransactionInfo> transactionInfoList = transactionMap.get(transactionInfo.getTxId());
                    if(transactionInfoList == null){
                        transactionInfoList = new ArrayList<>();
                        transactionMap.put(transactionInfo.getTxId(), transactionInfoList);
                    }
                    transactionInfoList.add(transactionInfo);
                    i++;

                }
                Set<Map.Entry<String, List<TransactionInfo>>> entries = transactionMap.entrySet();
                // Distinct transaction ids, not rows, are passed on as the block's transaction
                // count.
                totalTxHash = new BigDecimal(transactionMap.size());
                for(Map.Entry<String, List<TransactionInfo>> entry : entries){
                    redisService.setValueByKey(StringValueUtil.appendString(valriRexConfigure.getRedisTxReward(),entry.getKey()), blockInfo.getRewardAddr());
                    // Each group is stored as a JSON array, as in blockTx, while
                    // analysisBlockMessage stores single objects.
                    redisService.transferDataSave("tx:" + entry.getKey(), JSONArray.toJSONString(entry.getValue()));
                    redisService.transferTxSave(entry.getKey());
                    commonService.commonCreateBlockInfo(entry.getKey());
                }
            }
            blockInfoSave(blockInfo);
            commonService.createBlockFee(Long.parseLong(block), blockInfo.getLastMining(), null, blockInfo.getCreateTime(), totalTxHash);
            commonService.createBlockLastMining(blockInfo);
            redisService.deleteExceptonBlockToSet(blockInfo.getHeight().toString());
            return true;
        } catch (Exception e) {
            log.info("区块数据失败：" + block, e);
            parserExceptionBlock(Long.parseLong(block));
        } finally {
            redisService.deleteTaskBlockQueue(Long.parseLong(block));
            redisService.deleteRepeatBlock(block);
        }
        return false;
    }

    /**
     * Single-row flow: parseTransacrionInfo yields one TransactionInfo per raw transaction using
     * the v1 decoder only. Rows are not grouped, each is stored as a JSON object under "tx:" plus
     * its id, and neither the reward address nor txCount is written, so the block keeps the
     * header's num_txs.
     */
    @Async("taskBlockExecutor")
    public Boolean analysisBlockMessage(String block, String blockMessage) throws Exception {
        try {
            log.info(Thread.currentThread().getName() + "开始解析区块：" + block);
            redisService.recordBlockSucess(block);
            BlockInfo blockInfo = parseBlockChain(blockMessage);
            List<TransactionInfo> txTransferList = parseTransacrionInfo(blockMessage);
            if (!CollectionUtils.isEmpty(txTransferList)) {
                for (int i = 0; i < txTransferList.size(); i++) {
                    TransactionInfo transactionInfo = txTransferList.get(i);
                    redisService.transferDataSave("tx:" + transactionInfo.getTxId(), JSONObject.toJSONString(transactionInfo));
                    redisService.transferTxSave(transactionInfo.getTxId());
                    commonService.generaterTransfer(transactionInfo.getTxId());
                }
            }
            blockInfoSave(blockInfo);
            // The fee count is the number of raw transactions, or zero when the parser returned
            // null for a block without transactions.
            BigDecimal totalTxlHash = (txTransferList == null ? BigDecimal.ZERO : new BigDecimal(txTransferList.size()));
            commonService.createBlockFee(Long.parseLong(block), blockInfo.getLastMining(), null, blockInfo.getCreateTime(), totalTxlHash);
            commonService.createBlockLastMining(blockInfo);
            redisService.deleteExceptonBlockToSet(blockInfo.getHeight().toString());
            return true;
        } catch (Exception e) {
            log.error("解析交易数据失败", e);
            parserExceptionBlock(Long.parseLong(block));
        } finally {
            redisService.deleteTaskBlockQueue(Long.parseLong(block));
            redisService.deleteRepeatBlock(block);
        }
        return false;
    }

    /**
     * 解析blockInfo 信息
     *
     * @param blockMessage
     * @return
     */
    public BlockInfo parseBlockChain(String blockMessage) throws Exception {
        // Reads result.block_meta.header for height, chain id, time, counts, addresses and hashes,
        // result.block for the validators and result.block_size for the size. A missing result,
        // block_meta, header or block object makes the next getJSONObject call throw
        // NullPointerException, which the async callers turn into an exception record.
        BlockInfo blockInfo = new BlockInfo();
        JSONObject blockMessageJson = JSONObject.parseObject(blockMessage);
        JSONObject blockHearder = blockMessageJson.getJSONObject("result").getJSONObject("block_meta").getJSONObject("header");
        JSONObject block = blockMessageJson.getJSONObject("result").getJSONObject("block");
        JSONObject blockMeta = blockMessageJson.getJSONObject("result").getJSONObject("block_meta");
        blockInfo.setSize(blockMessageJson.getJSONObject("result").getInteger("block_size"));
        blockInfo.setHeight(blockHearder.getLong("height"));
        blockInfo.setChainId(blockHearder.getString("chain_id"));
        ZoneId zoneId = ZoneOffset.UTC;
        // The last character, the UTC zone letter Z, is dropped so that LocalDateTime.parse,
        // which takes no zone suffix, can read the rest. The value is then read in UTC.
        LocalDateTime localDateTime = LocalDateTime.parse(blockHearder.getString("time").substring(0,
                blockHearder.getString("time").length() - 1));
        ZonedDateTime zdt = localDateTime.atZone(zoneId);
        blockInfo.setCreateTime(Date.from(zdt.toInstant()));
        // Kept only when the caller does not overwrite txCount with its own row count.
        blockInfo.setTxCount(blockHearder.getInteger("num_txs"));
        blockInfo.setTxTotal(blockHearder.getLong("total_txs"));
        blockInfo.setProposerAddr(blockHearder.getString("proposer_address"));
        blockInfo.setRewardAddr(blockHearder.getString("reward_address"));
        // Hashes get a "0x" prefix in front of the header's text.
        blockInfo.setParentHash("0x" + blockHearder.getJSONObject("last_block_id").getString("hash"));
        blockInfo.setConsensusHash("0x" + blockHearder.getString("consensus_hash"));
        blockInfo.setValidatorsHash("0x" + blockHearder.getString("validators_hash"));
        // Null when the last commit has no precommits.
        blockInfo.setValidators(parserBlockValidator(block));
        blockInfo.setHash("0x" + blockMeta.getJSONObject("block_id").getString("hash"));
        blockInfo.setBlockFee(blockHearder.getBigDecimal("last_fee"));
        BigDecimal lastMinIng = blockHearder.getBigDecimal("last_mining");
        // last_mining is divided by 10^9; the divisor is a power of ten, so BigDecimal.divide
        // without a scale always ends. Example: 2500000000 gives 2.5. A missing value becomes
        // zero.
        blockInfo.setLastMining(lastMinIng == null ? BigDecimal.ZERO : lastMinIng.divide(new BigDecimal("1000000000")));
        return blockInfo;
    }

    /**
     * 解析blockinfo中验证者信息
     *
     * @param block
     * @return
     */
    public List<ValidatorDto> parserBlockValidator(JSONObject block) {
        // Each non-empty entry of last_commit.precommits becomes a ValidatorDto with its address
        // and round; empty entries are skipped, so the list can be shorter than the array. An
        // empty or missing array returns null rather than an empty list, and a missing last_commit
        // throws NullPointerException.
        List<ValidatorDto> validatorDtoList = new ArrayList<>();
        JSONArray blockValidator = block.getJSONObject("last_commit").getJSONArray("precommits");
        if (ObjectUtils.isEmpty(blockValidator)) {
            log.warn("该区块验证者为空");
            return null;
        }
        for (int i = 0; i < blockValidator.size(); i++) {
            ValidatorDto validatorDto = new ValidatorDto();
            JSONObject validator = blockValidator.getJSONObject(i);
            if (!ObjectUtils.isEmpty(validator)) {
                validatorDto.setValidatorAddr(validator.getString("validator_address"));
                validatorDto.set_round(validator.getString("round"));
                validatorDtoList.add(validatorDto);
            }
        }
        return validatorDtoList;
    }

    /**
     * 解析交易
     *
     * @param blockMessage
     * @return
     */
    public List<TransactionInfo> parseTransacrionInfo(String blockMessage) throws Exception {
        // Builds one row per raw transaction in result.block.data.txs, in block order, and returns
        // null rather than an empty list when there are none. The loop index goes to parserTxData
        // so token creation can pick the matching DeliverTx result of the block.
        JSONObject blockMessageJson = JSONObject.parseObject(blockMessage);
        List<TransactionInfo> transactionInfoList = new ArrayList<>();
        JSONObject block = blockMessageJson.getJSONObject("result").getJSONObject("block");
        JSONArray txJSONArray = block.getJSONObject("data").getJSONArray("txs");
        if (ObjectUtils.isEmpty(txJSONArray)) {
            return null;
        }
        for (int i = 0; i < txJSONArray.size(); i++) {
            TransactionInfo transactionInfo = new TransactionInfo();
            transactionInfo.setBlockHeight(block.getJSONObject("header").getLong("height"));
            transactionInfo.setTxTime(block.getJSONObject("header").getString("time"));
            parserTxData(txJSONArray.get(i).toString(), transactionInfo, i);
            // The id is the hash of the same decoded string that parserTxData read, so it is set
            // whether or not decoding succeeded.
            transactionInfo.setTxId(Sha3Util.txHash(TransferUtil.decodeString(txJSONArray.get(i).toString())));
            // 交易手续费类型，默认2
            if (ObjectUtils.isEmpty(transactionInfo.getFeeType())) {
                transactionInfo.setFeeType(2);
                transactionInfo.setTransactionFee(BigDecimal.ZERO);
            }
            // gainCoinCode sets the coin code and may change isDomain, so the contract type chosen
            // in parserTxData is not final.
            gainCoinCode(transactionInfo);
            transactionInfoList.add(transactionInfo);
        }
        return transactionInfoList;
    }


    public List<TransactionInfo> parseTransactionInfo(String blockMessage,long blockHeight) throws Exception {
        // Each raw transaction goes through parseUpGradeTx, which returns a JSON array with one
        // element per call line: one for v1, one per call for v2. Entries with code 0 become rows
        // sharing txId and header data; code -2 aborts the whole block; any other code is skipped.
        // fastjson's getIntValue gives 0 for a missing code, so such an entry counts as success.
        JSONObject blockMessageJson = JSONObject.parseObject(blockMessage);
        List<TransactionInfo> transactionInfoList = new ArrayList<>();
        JSONObject block = blockMessageJson.getJSONObject("result").getJSONObject("block");
        JSONArray txJSONArray = block.getJSONObject("data").getJSONArray("txs");
        if (ObjectUtils.isEmpty(txJSONArray)) {
            return null;
        }
        int length = txJSONArray.size();
        for (int index = 0; index < length; index++) {
            String data = txJSONArray.get(index).toString();
            // NodeService.chainId is read at call time; the decoders prefix it to the sender
            // address and hash it with the public key.
            String txRet=parseUpGradeTx(TransferUtil.decodeString(data),NodeService.chainId);
            if(StringUtils.isEmpty(txRet)){
                throw new Exception("交易数据解析失败:"+data);
            }
            String txId = Sha3Util.txHash(TransferUtil.decodeString(data));
            JSONArray jsonArray=JSONArray.parseArray(txRet);
            for(int line = 0 ; line <jsonArray.size(); line ++) {
                JSONObject txJsonObject=jsonArray.getJSONObject(line);
                if(txJsonObject.getIntValue("code")==0){
                    TransactionInfo transactionInfo = new TransactionInfo();
                    transactionInfo.setLine(txJsonObject.getInteger("line"));
                    transactionInfo.setNumber(line);
                    transactionInfo.setTxId(txId);
                    transactionInfo.setBlockHeight(block.getJSONObject("header").getLong("height"));
                    transactionInfo.setTxTime(block.getJSONObject("header").getString("time"));
                    transactionInfo.setFrom(txJsonObject.getString("fromAddr"));
                    transactionInfo.setNonce(txJsonObject.getInteger("nonce"));
                    transactionInfo.setGasLimit(txJsonObject.getBigDecimal("gasLimit"));
                    transactionInfo.setNote(txJsonObject.getString("note"));
                    transactionInfo.setMethodId(txJsonObject.getString("methodId"));
                    transactionInfo.setToContractAddr(txJsonObject.getString("toContractAddr"));
                    JSONArray items = txJsonObject.getJSONArray("items");
                    // No contract at the target gives type two, a contract named token-basic in
                    // any letter case gives type one, anything else type zero.
                    Contract contract =
                            contractService.findByAddress(transactionInfo.getToContractAddr());
                    if (ObjectUtils.isEmpty(contract)) {
                        transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_TWO);
                    } else if("token-basic".equalsIgnoreCase(contract.getName())){
                        transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ONE);
                    }else {
                        transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
                    }
                    Method method = methodService.findById(transactionInfo.getMethodId());
                    // Unlike parserTxData, which logs and returns, a method id unknown to
                    // MethodService aborts the whole block with a message holding the method id,
                    // txId and height.
                    if(ObjectUtils.isEmpty(method)){
                        String message= StringValueUtil.appendString("redis查询methodId失败:",transactionInfo.getMethodId(),":",txId,":",blockHeight+"");
                        throw new Exception(message);
                    }
                    if (!ObjectUtils.isEmpty(method.getGas())) {
                        transactionInfo.setGasPrice(method.getGas());
                    }
                    // Builds readable input text: a Function line, a blank line, the MethodID
                    // line, then one "[i]: value" line per item, with empty items left blank.
                    // Example with two items: "Function: f\n\nMethodID: ab\n[0]: x\n[1]: 5\n".
                    StringBuilder inputData = new StringBuilder();
                    inputData.append("Function: ").append(method.getFunctionName()).append("\n\n");
                    inputData.append("MethodID: ").append(method.getMethodId()).append("\n");
                    for (int i = 0; i < items.size(); i++) {
                        Object jsonObject = items.get(i);
                        if (ObjectUtils.isEmpty(jsonObject)) {
                            inputData.append("[").append(i).append("]: ").append("\n");
                        } else {
                            inputData.append("[").append(i).append("]: ").append(items.get(i).toString()).append("\n");
                        }
                        // The third item of every call line is offered to saveRewardAddr, which
                        // keeps it only for one method id; calls with fewer than three items never
                        // reach this.
                        if ( i == 2 ) {
                            saveRewardAddr(method.getMethodId(), items.getString(i));
                        }
                    }
                    transactionInfo.setInputData(inputData.toString());
                    // The raw transaction index, not the call line, is passed on as the DeliverTx
                    // index for token creation.
                    parserMethod(transactionInfo, items, index);
                    // 交易手续费类型，默认2
                    if (ObjectUtils.isEmpty(transactionInfo.getFeeType())) {
                        transactionInfo.setFeeType(2);
                        transactionInfo.setTransactionFee(BigDecimal.ZERO);
                    }
                    gainCoinCode(transactionInfo);
                    transactionInfoList.add(transactionInfo);
                }else if(txJsonObject.getIntValue("code")==-2){
                    throw new Exception("区块数据解密失败");
                }

            }
        }
        return transactionInfoList;
    }

    /**
     * 交易解析
     *
     * @param txData
     * @param transactionInfo
     * @param newTokenIndex
     * @throws Exception
     */
    public void parserTxData(String txData, TransactionInfo transactionInfo, int newTokenIndex) throws Exception {
        // v1-only path: decodes with parserTx and fills the row only when the result has code 0;
        // any other code leaves the fields unset and returns normally. An unknown method id logs a
        // warning and returns after sender, nonce, gas limit, note, method id, target and contract
        // type are set, leaving gas price, input data and amount empty.
        String txRet=parserTx(TransferUtil.decodeString(txData),NodeService.chainId);
        if(StringUtils.isEmpty(txRet)){
            throw new Exception("交易数据解析失败:"+txData);
        }
        JSONObject txJsonObject=JSONObject.parseObject(txRet);
        if(txJsonObject.getInteger("code")==0){
            transactionInfo.setFrom(txJsonObject.getString("fromAddr"));
            transactionInfo.setNonce(txJsonObject.getInteger("nonce"));
            transactionInfo.setGasLimit(txJsonObject.getBigDecimal("gasLimit"));
            transactionInfo.setNote(txJsonObject.getString("note"));
            transactionInfo.setMethodId(txJsonObject.getString("methodId"));
            transactionInfo.setToContractAddr(txJsonObject.getString("toContractAddr"));
            JSONArray items = txJsonObject.getJSONArray("items");
            Contract contract =
                    contractService.findByAddress(transactionInfo.getToContractAddr());
            if (ObjectUtils.isEmpty(contract)) {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_TWO);
            } else if(contract.getName().equals("token-basic")) {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ONE);
            } else {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
            }
            Method method = methodService.findById(transactionInfo.getMethodId());
            if(ObjectUtils.isEmpty(method)){
                log.warn("该methodId未缓存");
                return;
            }
            if (!ObjectUtils.isEmpty(method.getGas())) {
                transactionInfo.setGasPrice(method.getGas());
            }
            StringBuilder inputData = new StringBuilder();
            inputData.append("Function: " + method.getFunctionName() + "\n\n");
            inputData.append("MethodID: " + method.getMethodId() + "\n");
            for (int i = 0; i < items.size(); i++) {
                inputData.append("[" + i + "]: " + items.get(i).toString() + "\n");
            }
            transactionInfo.setInputData(inputData.toString());
            parserMethod(transactionInfo, items, newTokenIndex);
        }
    }

    /**
     * 解析交易方法
     *
     * @param transactionInfo
     * @param items
     * @param newTokenIndex
     * @throws Exception
     */
    private void parserMethod(TransactionInfo transactionInfo, JSONArray items, int newTokenIndex) throws Exception {
        // Fills amount, recipient or new owner from the call's items by method id, compared
        // without regard to case; ids not listed leave those fields unset. Callers reach this only
        // after MethodService returned a method for the id. Each branch reads items at fixed
        // positions, and numeric items must be plain integer text for BigDecimal or BigInteger.
        if (StringUtils.isEmpty(transactionInfo.getMethodId())) {
            log.warn("交易方法不存在");
            return;
        }
        Method method = methodService.findById(transactionInfo.getMethodId());
        if (method.getMethodId().equalsIgnoreCase("825b55bb")
                || "92fe8ae0".equalsIgnoreCase(method.getMethodId())) {
            // 创建token方法
            newToken(transactionInfo.getBlockHeight(), newTokenIndex);
        } else if (method.getMethodId().equalsIgnoreCase("af0228bc") || "44d8ca60".equalsIgnoreCase(method.getMethodId())) {
            // 单笔转账
            transactionInfo.setAmount(new BigDecimal(items.get(1).toString()));
            // Single transfer: item 0 is the recipient and item 1 the amount.
            transactionInfo.setTo(items.get(0).toString());
        } else if (method.getMethodId().equalsIgnoreCase("b8f4b0d8")) {
            // 批量转账
            batchTransfer(items, transactionInfo);
        } else if (method.getMethodId().equalsIgnoreCase("4a439c44")) {
            // 消耗token数量
            transactionInfo.setAmount(new BigDecimal(items.get(0).toString()));
        } else if (method.getMethodId().equalsIgnoreCase("5a0e0fa3")) {
            // 消耗token数量
            transactionInfo.setAmount(new BigDecimal(items.get(0).toString()));
        } else if (method.getMethodId().equalsIgnoreCase("a6be2c35")) {
            // 新的owner地址
            transactionInfo.setNewOwnerAddr(items.get(0).toString());
        } else if (method.getMethodId().equalsIgnoreCase("cc50053d")) {
            // 第一个参数作为金额
            BigInteger gasPrice = new BigInteger(items.get(0).toString());
            // Item 0 must be a whole number; "1500" gives an amount of 1500, while text with a
            // decimal point throws NumberFormatException and fails the block.
            transactionInfo.setAmount(new BigDecimal(gasPrice));
        } else if ("f838ee27".equalsIgnoreCase(method.getMethodId())) {
            // 转账
            BigInteger gasPrice = new BigInteger(items.get(2).toString());
            // Here the amount is the third item.
            transactionInfo.setAmount(new BigDecimal(gasPrice));
        }

    }

    /**
     * 创建币种信息
     *
     * @param blockHeight
     * @param newTokenIndex
     * @throws Exception
     */
    private void newToken(Long blockHeight, int newTokenIndex) throws Exception {
        // Finds the new token's address in the block's DeliverTx results at newTokenIndex, asks
        // ChainURLMessageService for the token's details, then inserts or updates the Contract,
        // updates balances through CommonService and creates the owner's balance row once. The
        // steps run in this order, so the contract is saved before any balance work.
        String contractAddr = "";
        JSONArray outData =
                JSONObject.parseObject(chainURLMessageService.BlockTransactionOuterData(blockHeight)).getJSONObject("result").getJSONObject("results").getJSONArray("DeliverTx");
        if (!ObjectUtils.isEmpty(outData)) {
            try {
                // data is read first as an array whose first element is the address; if that read
                // throws, or data is missing, the fallback reads data as a plain string.
                JSONArray jsonArray = JSONObject.parseObject(outData.get(newTokenIndex).toString()).getJSONArray("data");
                contractAddr = jsonArray.get(0).toString();
            } catch (Exception e) {
                contractAddr = JSONObject.parseObject(outData.get(newTokenIndex).toString()).getString("data");
            }
        }
        Contract contract = contractService.findByAddress(contractAddr);
        if (ObjectUtils.isEmpty(contract)) {
            contract = new Contract();
        }
        JSONObject contranJSON = JSONObject.parseObject(chainURLMessageService.TokenMessage(contractAddr));
        // An empty or missing token response ends here without saving anything.
        if (ObjectUtils.isEmpty(contranJSON)) {
            return;
        }
        contract.setName(contranJSON.getString("name"));
        contract.setAddress(contranJSON.getString("address"));
        contract.setOwner(contranJSON.getString("owner"));
        contract.setVersion(contranJSON.getString("version"));
        contract.setGasPrice(contranJSON.getBigInteger("gasprice"));
        contract.setBurnEnabled(contranJSON.getBoolean("burnEnabled"));
        contract.setAddSupplyEnabled(contranJSON.getBoolean("addSupplyEnabled"));
        contract.setInitSupply(contranJSON.getBigInteger("totalSupply"));
        contract.setSymbol(contranJSON.getString("symbol"));
        if (contract.getName().equalsIgnoreCase("token-basic")) {
            contract.setIsDomain(Contract.CONTRACT_TYPE_ONE);
        } else {
            contract.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
        }
        // Copying the stored id makes save update the existing row for this address instead of
        // inserting a second one.
        Contract contractTemp = contractRepository.findByAddress(contract.getAddress());
        if (!ObjectUtils.isEmpty(contractTemp)) {
            contract.setId(contractTemp.getId());
        }
        contractService.save(contract);
        commonService.accountBalance(contract.getOwner(), contract.getAddress());
        commonService.contractSave(contract);
        if (balanceAddressRepository.findByAddressAndTokenAddress(contract.getOwner(),
                contract.getAddress()) == null) {
            BalanceAddress balanceAddress = new BalanceAddress();
            balanceAddress.setTokenAddress(contract.getAddress());
            balanceAddress.setAddress(contract.getOwner());
            // The owner's first balance is the token's totalSupply converted by
            // TransferUtil.changeCongToBCB; the row is written only if none exists for this owner
            // and token, so an existing balance is kept.
            balanceAddress.setBalanace(Double.parseDouble(TransferUtil.changeCongToBCB(contranJSON.getString("totalSupply"))));
            balanceAddress.setRecordCreateTime(new Date());
            balanceAddressRepository.save(balanceAddress);
        }
    }

    /**
     * 批量转账
     *
     * @param items
     * @param transactionInfo
     */
    private void batchTransfer(JSONArray items, TransactionInfo transactionInfo) throws Exception {
        // Item 0 is a comma-separated recipient list and item 1 one amount for the row.
        // String.split drops trailing empty parts and always returns at least one element, so
        // there is always a comma to delete: "a,b," becomes "a,b", and an empty item gives an
        // empty recipient.
        String[] addrs = items.get(0).toString().split(",");
        transactionInfo.setAmount(new BigDecimal(items.get(1).toString()));
        StringBuilder sb = new StringBuilder();
        if (addrs.length > 0) {
            for (int n = 0; n < addrs.length; n++) {
                sb.append(addrs[n] + ",");
            }
        }
        sb = sb.deleteCharAt(sb.length() - 1);
        transactionInfo.setTo(sb.toString());
    }

    /**
     * 获取币种CoinCode 并且判断该币种是否存在
     *
     * @param transactionInfo
     * @throws Exception
     */
    private void gainCoinCode(TransactionInfo transactionInfo) throws Exception {
        // Type one takes the symbol of the contract named token-basic. Otherwise the target
        // address is looked up again: no contract gives type two and the code "...", a found
        // contract gives type zero and its symbol.
        if (transactionInfo.getIsDomain() == Contract.CONTRACT_TYPE_ONE.intValue()) {
            Contract contractBase = contractService.findByName("token-basic");
            transactionInfo.setCoinCode(contractBase.getSymbol());
        } else {
            Contract contract =
                    contractService.findByAddress(transactionInfo.getToContractAddr());
            if (ObjectUtils.isEmpty(contract)) {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_TWO);
                transactionInfo.setCoinCode("...");
            } else {
                transactionInfo.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
                transactionInfo.setCoinCode(contract.getSymbol());
            }
        }
    }

    /**
     * 异常区块存储
     *
     * @param blockHeight
     * @throws Exception
     */
    private void parserExceptionBlock(Long blockHeight) throws Exception {
        // Reuses the stored record for the height if one exists, and sets status dealing, type one
        // and the current time. It then pushes the height to the Redis exception list, removes it
        // from the repeat set, adds it to the exception set and resets the success marker set at
        // the start of parsing.
        ExceptionBlockRecord exceptionBlockRecord =
                exceptionBlockRecordRepository.findByBlockHeight(blockHeight);
        if (ObjectUtils.isEmpty(exceptionBlockRecord)) {
            exceptionBlockRecord = new ExceptionBlockRecord();
        }
        exceptionBlockRecord.setBlockHeight(blockHeight);
        exceptionBlockRecord.setCreateTime(new Date());
        exceptionBlockRecord.setStatus(ExceptionBlockRecord.STATUS_DEALING);
        exceptionBlockRecord.setType(ExceptionBlockRecord.TYPE_ONE);
        exceptionBlockRecordRepository.save(exceptionBlockRecord);
        redisService.pushBlockException(blockHeight);
        redisService.deleteRepeatBlock(blockHeight.toString());
        redisService.recordExceptonBlockToSet(blockHeight.toString());
        redisService.resetBlockSuccess(blockHeight.toString());
    }

    /**
     * Decodes a v2 transaction string into a JSON array of TxDataOrigain, one per call. Part 2 is
     * Base58 RLP of nonce, gas limit, note and a call list, each call holding target, method id
     * and items; part 4 holds the signature data with the public key at position 1. Every call
     * shares nonce, note, gas limit and sender. Any exception yields a one-element array with code
     * -2, which parseTransactionInfo turns into a block failure.
     */
    private String parseTransactionInfo(String txData, String chainId) {
        List<TxDataOrigain> txDataOrigainList = new ArrayList<>();
        try {
            // Part 1 carries the version tag already checked by parseUpGradeTx; only parts 2 and 4
            // are read here.
            String[] txArray=txData.split("\\.");
            byte[] bytes=Base58.decode(txArray[2]);
            DecodeResult result=RLP.decode(bytes,0);
            // fastjson writes RLP byte arrays as Base64 text, which is why each field is
            // Base64-decoded before use.
            List<Object> txList=JSONArray.parseArray(JSON.toJSONString(result.getDecoded()));
            byte[] bs=Base64.getDecoder().decode(txList.get(0).toString());
            // Bytes are read as an unsigned big-endian number; bytes 01 00 give nonce 256.
            String nonce=new BigInteger(1,bs).toString(10);
            bs=Base64.getDecoder().decode(txList.get(1).toString());
            String gasLimit=new BigInteger(1,bs).toString(10);
            String note=txList.get(2).toString();
            JSONArray txs=JSONArray.parseArray(txList.get(3).toString());
            for(int index=0;index<txs.size();index++){
                TxDataOrigain txDataOrigains=new TxDataOrigain();
                txDataOrigains.setLine(index);
                txDataOrigains.setNonce(nonce);
                txDataOrigains.setNote(note);
                txDataOrigains.setGasLimit(gasLimit);

                JSONArray tx=txs.getJSONArray(index);
                txDataOrigains.setToContractAddr(new String(Base64.getDecoder().decode(tx.getString(0))));
                txDataOrigains.setMethodId(ParserBcbTx.toHex(Base64.getDecoder().decode(tx.getString(1))));
                List<Object> itemList=JSONArray.parseArray(tx.get(2).toString());
                Method method = methodService.findById(txDataOrigains.getMethodId());
                // If neither lookup finds the method, the contract address is queued with
                // addContractMethod and the id is logged.
                if (method == null){
                    method = methodService.getMethodInfo(txDataOrigains.getMethodId());
                    if (method == null){
                        redisService.addContractMethod(txDataOrigains.getToContractAddr());
                        log.info("{}方法ID没有配置",txDataOrigains.getMethodId());
                    }
                }
                // parserMethodName gives one type code per parameter, and item i is decoded by
                // type i; fewer items than type codes throws and ends in the code -2 result.
                List<Integer> paramTypeList = ParserBcbTx.parserMethodName(method.getFunctionName());
                List<String> resultList = new ArrayList<>();
                for ( int i = 0 ; i < paramTypeList.size() ; i++ ) {
                    int param = paramTypeList.get(i);
                    DecodeResult result1 = RLP.decode(Base64.getDecoder().decode(itemList.get(i).toString()),0);
                    // Types 0 and 1 read the RLP result as hex text: 0 prints it in decimal, 1 in
                    // hex, and an empty value becomes "0". Example: "0a" gives "10" for type 0 and
                    // "a" for type 1.
                    if (param == 0 || param == 1 ){
                        if (result1.toString().length() == 0){
                            resultList.add("0");
                        }else {
                            BigInteger bigInteger=new BigInteger(result1.toString(),16);
                            resultList.add(bigInteger.toString(param == 0 ? 10 : 16));
                        }
                    }else if(param == 2){
                        // Type 2 turns the hex text back into a UTF-8 string through
                        // hexStringToString.
                        String hexString=hexStringToString(result1.toString());
                        resultList.add(hexString);
                    }else if (param == 3) {
                        // Type 3 is a list: each element's Base64 text is decoded to a string and
                        // the parts are joined with commas, so elements a and b give "a,b".
                        JSONArray array=JSONArray.parseArray(JSON.toJSONString(result1.getDecoded()));
                        StringBuilder builder = new StringBuilder();
                        for ( int len = 0 ; len < array.size() ; len++ ) {
                            builder.append(new String(Base64.getDecoder().decode(array.get(len).toString()))).append(",");
                        }
                        // An empty list has no comma and gives "".
                        resultList.add(builder.length() == 0 ? "" : builder.substring(0,builder.lastIndexOf(",")));
                    }else {
                        resultList.add("");
                    }
                }
                txDataOrigains.setItems(resultList);

                // 公钥
                byte[] signByte = Base58.decode(txArray[4]);
                DecodeResult signRLP  = RLP.decode(signByte,0);
                List<Object> signRLPList= JSONArray.parseArray(JSON.toJSONString(signRLP.getDecoded()));
                byte[] publicKey = Base64.getDecoder().decode(signRLPList.get(1).toString());
                // The sender is chainId followed by Base58 of two joined parts: the
                // encodeRipeMD160 result over SHA3-256 of the chain id bytes joined with the
                // public key, then the first four bytes of encodeRipeMD160 applied again to that
                // result.
                byte[] chainByte = chainId.getBytes();
                byte[] chainkey = ParserBcbTx.unitByteArray(chainByte,publicKey);
                SHA3.Digest256 digest256 =  new SHA3.Digest256();
                byte[] sha256=digest256.digest(chainkey);
                byte[] ripemd160=ParserBcbTx.encodeRipeMD160(sha256);
                byte[] toRipeMd160 = Arrays.copyOfRange(ParserBcbTx.encodeRipeMD160(ripemd160),0, 4);
                byte[] addressByte = ParserBcbTx.unitByteArray(ripemd160, toRipeMd160);
                String address = chainId + Base58.encode(addressByte);
                txDataOrigains.setFromAddr(address);
                txDataOrigainList.add(txDataOrigains);
            }
        }catch (Exception e){
            log.info("区块解析失败",e);
            return "[{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}]";
        }
        return JSON.toJSONString(txDataOrigainList);

    }


    /**
     * 交易解析
     *
     * @param txData
     * @param chainId
     * @return
     * @throws Exception
     */
    private String parseUpGradeTx(String txData, String chainId) throws Exception {
        String[] txArray = txData.split("\\.");
        String version = txArray[1];
        if("v1".equalsIgnoreCase(version)) {
            String data = parserTx(txData, chainId);
            JSONObject jsonObject = JSONObject.parseObject(data);
            jsonObject.put("line", 0);
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(jsonObject);
            return JSON.toJSONString(jsonArray);
        }else if("v2".equalsIgnoreCase(version)){
            return parseTransactionInfo(txData,chainId);
        }
        return "[{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}]";
    }

    public static void main(String[] args){
        // Runs hexStringToString on a fixed hex string and prints the text.
        BlockMessageService blockMessageService=new BlockMessageService();
        String s=blockMessageService.hexStringToString("626362746573744A55323235774A684D5551506356785371634867325A6A7059507963556B313138");
        System.out.println(s);
    }


    public String hexStringToString(String s) {
        // Null or empty input returns null. Spaces are removed, each pair of hex digits becomes
        // one byte, and the bytes are read as UTF-8, so "4142" gives "AB". With an odd count the
        // last digit is ignored, and a pair that is not hex is printed as an error and left as
        // byte 0.
        if (s == null || s.equals("")) {
            return null;
        }
        s = s.replace(" ", "");
        byte[] baKeyword = new byte[s.length() / 2];
        for (int i = 0; i < baKeyword.length; i++) {
            try {
                baKeyword[i] = (byte) (0xff & Integer.parseInt(s.substring(
                        i * 2, i * 2 + 2), 16));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            s = new String(baKeyword, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return s;
    }

    private String parserTx(String txData, String chainId) throws Exception {
        // Decodes a v1 transaction string into one TxDataOrigain as a JSON object. Part 2 is
        // Base58 RLP of nonce, gas limit, note, target and a data field that is itself RLP of the
        // method id and item list. Unlike the v2 decoder, items are not RLP-decoded again: types 0
        // and 1 read the raw bytes as an unsigned number in decimal or hex, type 2 as UTF-8, other
        // types give "". Any exception returns the code -2 object.
        TxDataOrigain txDataOrigains = new TxDataOrigain();
        try {
            String[] txArray = txData.split("\\.");
            byte[] bytes = Base58.decode(txArray[2]);
            DecodeResult result = RLP.decode(bytes, 0);
            List<Object> txList = JSONArray.parseArray(JSON.toJSONString(result.getDecoded()));
            byte[] bs = Base64.getDecoder().decode(txList.get(0).toString());
            txDataOrigains.setNonce(new BigInteger(1, bs).toString(10));
            bs = Base64.getDecoder().decode(txList.get(1).toString());
            txDataOrigains.setGasLimit(new BigInteger(1, bs).toString(10));
            txDataOrigains.setNote(txList.get(2).toString());
            txDataOrigains.setToContractAddr(new String(Base64.getDecoder().decode(txList.get(3).toString())));
            DecodeResult data = RLP.decode(Base64.getDecoder().decode(txList.get(4).toString()), 0);
            List<Object> dataList = JSONArray.parseArray(JSON.toJSONString(data.getDecoded()));
            txDataOrigains.setMethodId(ParserBcbTx.toHex(Base64.getDecoder().decode(dataList.get(0).toString())));
            DecodeResult items = RLP.decode(Base64.getDecoder().decode(dataList.get(1).toString()), 0);
            List<Object> itemList = JSONArray.parseArray(JSON.toJSONString(items.getDecoded()));
            Method method = methodService.findById(txDataOrigains.getMethodId());
            if (method == null){
                method = methodService.getMethodInfo(txDataOrigains.getMethodId());
                if (method == null){
                    redisService.addContractMethod(txDataOrigains.getToContractAddr());
                    log.info("{}方法ID没有配置",txDataOrigains.getMethodId());
                }
            }
            List<Integer>  paramTypeList = ParserBcbTx.parserMethodName(method.getFunctionName());
            List<String> resultList = new ArrayList<>();
            for ( int i = 0 ; i < paramTypeList.size() ; i++ ) {
                if (paramTypeList.get(i) == 0)
                    resultList.add(new BigInteger(1,Base64.getDecoder().decode(itemList.get(i).toString())).toString(10));
                else if( paramTypeList.get(i) == 1 )
                    resultList.add(new BigInteger(1,Base64.getDecoder().decode(itemList.get(i).toString())).toString(16));
                else if( paramTypeList.get(i)== 2 ) {
                    String param = new String(Base64.getDecoder().decode(itemList.get(i).toString()),"UTF-8");
                    resultList.add(param);
                }
                else
                    resultList.add("");
            }
            txDataOrigains.setItems(resultList);
            // 公钥
            byte[] signByte = Base58.decode(txArray[4]);
            DecodeResult signRLP  = RLP.decode(signByte,0);
            List<Object> signRLPList= JSONArray.parseArray(JSON.toJSONString(signRLP.getDecoded()));
            byte[] publicKey = Base64.getDecoder().decode(signRLPList.get(1).toString());
            // The sender address is built the same way as in the v2 decoder.
            byte[] chainByte = chainId.getBytes();
            byte[] chainkey = ParserBcbTx.unitByteArray(chainByte,publicKey);
            SHA3.Digest256 digest256 =  new SHA3.Digest256();
            byte[] sha256=digest256.digest(chainkey);
            byte[] ripemd160=ParserBcbTx.encodeRipeMD160(sha256);
            byte[] toRipeMd160 = Arrays.copyOfRange(ParserBcbTx.encodeRipeMD160(ripemd160),0, 4);
            byte[] addressByte = ParserBcbTx.unitByteArray(ripemd160, toRipeMd160);
            String address = chainId + Base58.encode(addressByte);
            txDataOrigains.setFromAddr(address);
        }catch (Exception e){
            log.error("交易解析失败",e);
            return "{\"code\":-2, \"message\":\"Transaction.TxParse failed\",\"data\":\"\"}";
        }
        return JSON.toJSONString(txDataOrigains);
    }

    private void saveRewardAddr(String methodId, String address ) {
        // Only method id 1b0b7ce1 stores anything: the address goes to CommonService.saveReward in
        // a one-element set; other ids are ignored.
        if ("1b0b7ce1".equalsIgnoreCase(methodId)) {
            Set<RewardAddress> rewardAddressSet = new HashSet<>();
            RewardAddress rewardAddress = RewardAddress.builder()
                    .reward(address)
                    .build();
            rewardAddressSet.add(rewardAddress);
            commonService.saveReward(rewardAddressSet);
        }
    }

    public void blockInfoSave(BlockInfo blockInfo) throws Exception {
        // Serializes saves of the same height with a Redis lock keyed by the height, polling every
        // 5 ms without a time limit until lockKey succeeds. The finally block releases the lock
        // after the save whether it worked or threw, and any rethrown exception reaches the async
        // caller, which records the block as failed.
        try {
            while(!redisService.lockKey(blockInfo.getHeight().toString())) {
                Thread.sleep(5);
            }
            // A second save of the same height is a duplicate and is only logged. Any other failure
            // is thrown, so the caller records the block as failed.
            try {
                blockInfoRepository.save(blockInfo);
            } catch (DuplicateKeyException e) {
                log.debug("区块存储重复" + e.getMessage());
            } catch (Exception e){
                log.debug("区块存储重复" + e.getMessage());
                throw e;
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            redisService.releaseLock(blockInfo.getHeight().toString());
        }
    }



}
