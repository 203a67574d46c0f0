/*
 * Parses one block's receipt message into a ReceiptDto per DeliverTx entry, then, for each
 * transaction in order, writes its receipt record and its internal-transfer list into Redis and
 * passes the tx id to CommonService for storage; the block's summed fee is stored last. The three
 * async entry points share this pipeline but differ in parser and store call: analyUpgradeReceipt
 * and analysisReceipt use parserReceiptData, and analysisReceiptMessage uses parserOuterData.
 * While tags are parsed, contract creations, supply changes and owner changes are saved at once
 * through ContractService, CommonService and the repositories, before the transaction's receipt is
 * written. Transactions without transfer tags get a four-way fee split built from reward settings
 * read from Redis. Any caught exception sends the block to parserExceptionBlock, and the block's
 * receipt-queue entry is deleted in a finally block after every attempt.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.domain.dto.PoundageDto;
import io.valrirex.valrirex_job_analysis.domain.dto.ReceiptDto;
import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.utils.ReciptUnit;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ObjectUtils;

/**
 * The class keeps no per-block fields: every analysis call works on local lists and shares only
 * the injected collaborators below.
 */
@Service
public class ReceiptMessageService {


    private static final Logger log = LoggerFactory.getLogger(ReceiptMessageService.class);
    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;


    /**
     * Used both for lookups, by name ("token-basic") and by address, and for saving contracts
     * created or changed while parsing tags.
     */
    @Autowired
    ContractService contractService;

    /**
     * Holds the per-transaction "receipt:" and "internal:" payloads, the block receipt queue and
     * success marks, the contract-method registrations and the reward settings read by the fee
     * split.
     */
    @Autowired
    RedisService redisService;

    @Autowired
    BlockInfoRepository  blockInfoRepository;

    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;

    /**
     * Supplies the base contract address, the Redis prefix for fee tags and the three reward keys
     * used by the fee split.
     */
    @Autowired
    ValriRexConfigure valriRexConfigure;

    /**
     * Receives each tx id once its Redis payloads are written, plus contract saves and updates and
     * the per-block fee.
     */
    @Autowired
    CommonService commonService;

    @Autowired
    ContractRepository  contractRepository;

    /**
     * Written only from updateBalanceInfo, when an owner change is detected.
     */
    @Autowired
    private BalanceAddressRepository balanceAddressRepository;

    /**
     * 升级版区块解析
     * @param block
     * @param message
     * @return
     * @throws Exception
     */
    @Async("taskReceiptExecutor")
    public Boolean analyUpgradeReceipt(String block, String message) throws Exception {
        // Runs on the taskReceiptExecutor pool, so the caller does not wait for this work.
        // Exceptions from parsing and storing are caught below and turned into an exception-block
        // record instead of reaching the caller. Per transaction the order is: receipt record,
        // then internal transfers (from transfer tags, or the fee split when there are none), then
        // upgradeCreateBlockInfo with the tx id.
        try {
            // The block is marked as processed before parsing starts; on failure
            // parserExceptionBlock calls resetReceiptSuccess for the same block.
            redisService.recordReceiptSucess(block);
            log.info("{}开始解析区块收据数据：{}", Thread.currentThread().getName(), block);
            JSONObject receiptObject = JSONObject.parseObject(message);
            // parserReceiptData returns null rather than an empty list when the block has no
            // DeliverTx entries; the isEmpty check covers both cases, and the block fee is then
            // stored as zero.
            List<ReceiptDto> receiptDtoList = this.parserReceiptData(receiptObject);
            BigDecimal totalFee = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(receiptDtoList)) {
                for (int index = 0, size = receiptDtoList.size(); index < size; index++) {
                    //入库交易信息表
                    ReceiptDto receiptDto = receiptDtoList.get(index);
                    // Fees are summed as BigDecimal, with null counted as zero. Example: two
                    // transactions with fees 100 and 250 give totalFee 350 for the block.
                    totalFee = totalFee.add(receiptDto.getFee() == null ? BigDecimal.ZERO : receiptDto.getFee());
                    // The receipt record is written before the internal transfers, so a failure
                    // later in this transaction still leaves its "receipt:" entry in Redis.
                    this.txTransferParser(receiptDto);
                    // Only tags named transfer, std::transfer or transferFee (any case) reach this
                    // list; every other tag was put into the outer-data JSON instead.
                    List<JSONObject> jsonObjectList = receiptDtoList.get(index).getTagsTransfer();
                    if (!CollectionUtils.isEmpty(jsonObjectList)) {
                        int length = jsonObjectList.size();
                        List<InternalTransaction> internalTransactionList = new ArrayList<>(length);
                        String txId = receiptDto.getTxId();
                        // A missing height becomes 0 so it can be unboxed into a primitive long.
                        long height = receiptDto.getHeight() == null ? 0 : receiptDto.getHeight();
                        for (int line = 0; line < length; line++) {
                            JSONObject jsonObject = jsonObjectList.get(line);
                            // Each entry has the shape {key, value:{name, contractAddress,
                            // receiptBytes, receiptHash}} built by parserReceiptData, with
                            // receiptBytes held as decoded text that the record builders read
                            // through getJSONObject.
                            String name = jsonObject.getJSONObject("value").getString("name");
                            // Matched case-sensitively here, while analysisReceipt uses
                            // equalsIgnoreCase; in this method a tag named, for example,
                            // TransferFee goes down the common branch.
                            if ("transferFee".equals(name)) {
                                //提手续费内部
                                InternalTransaction internalTransaction = this.saveTransferFee(txId, height, jsonObject);
                                internalTransactionList.add(internalTransaction);

                            } else {
                                //普通的内部交易
                                InternalTransaction internalTransaction = this.analysisInternalTransfee(txId, height, jsonObject, "common");
                                internalTransactionList.add(internalTransaction);
                                // Transfers on either of two hard-coded contract addresses get a
                                // second record built from the same tag, with the contract set to
                                // the address of the contract named token-basic, so one tag yields
                                // two entries. The constant is on the left, so a null contract
                                // simply fails the check.
                                if ("bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds".equals(internalTransaction.getContract()) || "bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff".equals(internalTransaction.getContract())) {
                                    //公链代币CLT
                                    InternalTransaction internalTransactionClt = this.analysisInternalTransfee(txId, height, jsonObject, contractService.findByName("token-basic").getAddress());
                                    internalTransactionList.add(internalTransactionClt);
                                }
                            }
                        }
                        //保存内部交易数据
                        redisService.transferDataSave("internal:" + receiptDto.getTxId(), JSONArray.toJSONString(internalTransactionList));
                    } else {
                        //手续费内部交易
                        this.preparInternalTransaction(receiptDto);
                    }
                    //交易入库
                    commonService.upgradeCreateBlockInfo(receiptDto.getTxId());
                }
            }
            //区块费用入库
            commonService.createBlockFee(Long.parseLong(block), null, totalFee, null, null);
        } catch (Exception e) {
            // The catch is where a failed block is recorded for later handling:
            // parserExceptionBlock writes the exception row, pushes the height onto the Redis
            // exception list and resets the success mark.
            this.parserExceptionBlock(Long.parseLong(block));
            log.error("解析区块收据数据失败：" + block, e);
        } finally {
            //删除交易收据消息队列
            redisService.deleteTaskReceiptQueue(Long.parseLong(block));
        }
        // Returns true after a failure as well, because the catch does not rethrow; a failure
        // shows only in the exception record and the log.
        return true;
    }


    /**
     * 开始解析区块收据数据
     *
     * @param block
     * @param message
     * @return
     */
    @Async("taskReceiptExecutor")
    public Boolean analysisReceipt(String block, String message) throws Exception {
        // Same pipeline as analyUpgradeReceipt, with four differences: transferFee is matched
        // ignoring case, the special-contract check calls equals on the record's contract, fee
        // splits come from InernalPoundage, and the store call is commonCreateBlockInfo.
        try {
            //成功处理的区块收据
            redisService.recordReceiptSucess(block);
            log.info("{}开始解析区块收据数据：{}", Thread.currentThread().getName(), block);
            JSONObject receiptObject = JSONObject.parseObject(message);
            List<ReceiptDto> receiptDtos = this.parserReceiptData(receiptObject);
            BigDecimal totalFee = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(receiptDtos)) {
                for (int index = 0, size = receiptDtos.size(); index < size; index++) {
                    //入库交易信息表
                    ReceiptDto receiptDto = receiptDtos.get(index);
                    totalFee = totalFee.add(receiptDto.getFee() == null ? BigDecimal.ZERO : receiptDto.getFee());
                    this.txTransferParser(receiptDto);
                    // Same list as in analyUpgradeReceipt: the transfer-type tags from
                    // parserReceiptData, or null when the transaction had no tags.
                    List<JSONObject> tagsObj = receiptDtos.get(index).getTagsTransfer();
                    if (!CollectionUtils.isEmpty(tagsObj)) {
                        int length = tagsObj.size();
                        List<InternalTransaction> internalTransactionList = new ArrayList<>(length);
                        String txId = receiptDto.getTxId();
                        long height = receiptDto.getHeight() == null ? 0 : receiptDto.getHeight();
                        for (int line = 0; line < length; line++) {
                            JSONObject object = tagsObj.get(line);
                            String name = object.getJSONObject("value").getString("name");
                            if ("transferFee".equalsIgnoreCase(name)) {
                                //提手续费内部
                                InternalTransaction internalTransaction = this.saveTransferFee(txId, height, object);
                                internalTransactionList.add(internalTransaction);

                            } else {
                                //普通的内部交易
                                InternalTransaction internalTransaction = this.analysisInternalTransfee(txId, height, object, "common");
                                internalTransactionList.add(internalTransaction);
                                // Here the record's contract is the receiver of equals, so a
                                // transfer tag whose receiptBytes has no token gives a null
                                // contract, throws NullPointerException and sends the whole block
                                // to parserExceptionBlock.
                                if (internalTransaction.getContract().equals("bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds") || internalTransaction.getContract().equals("bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff")) {
                                    //公链代币CLT
                                    InternalTransaction internalTransactionClt = this.analysisInternalTransfee(txId, height, object, contractService.findByName("token-basic").getAddress());
                                    internalTransactionList.add(internalTransactionClt);
                                }
                            }
                        }
                        //保存内部交易数据
                        redisService.transferDataSave("internal:" + receiptDto.getTxId(), JSONArray.toJSONString(internalTransactionList));
                    } else {
                        //手续费内部交易
                        this.InernalPoundage(receiptDto);
                    }
                    //交易入库
                    commonService.commonCreateBlockInfo(receiptDto.getTxId());
                }
            }
            //区块费用入库
            commonService.createBlockFee(Long.parseLong(block), null, totalFee, null, null);
        } catch (Exception e) {
            this.parserExceptionBlock(Long.parseLong(block));
            log.error("解析区块收据数据失败：" + block, e);
        } finally {
            //删除交易收据消息队列
            redisService.deleteTaskReceiptQueue(Long.parseLong(block));
        }
        // Returns false after both success and failure, so the value tells the caller nothing
        // about the outcome.
        return false;
    }

    /**
     * 解析区块收据数据
     *
     * @param block
     * @param message
     * @throws Exception
     */
    @Async("taskReceiptExecutor")
    public Boolean analysisReceiptMessage(String block, String message) throws Exception {
        // Variant built on parserOuterData and InternalTransferParser: every tag in the transfer
        // list becomes a common transfer (there is no transferFee branch), num is read straight
        // from an integer key, and the store call is generaterTransfer.
        try {
            //成功处理的区块收据
            redisService.recordReceiptSucess(block);
            log.info(Thread.currentThread().getName() + "开始解析区块收据数据：" + block);
            JSONObject receiptObject = JSONObject.parseObject(message);
            // parserOuterData leaves fee, gas_limit and gas_used null for transactions whose code
            // is not 200; the null check on the fee below covers that for the block total.
            List<ReceiptDto> receiptDtos = this.parserOuterData(receiptObject);
            BigDecimal totalFee = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(receiptDtos)) {
                for (int i = 0; i < receiptDtos.size(); i++) {
                    //入库交易信息表
                    totalFee = totalFee.add(receiptDtos.get(i).getFee() == null ? BigDecimal.ZERO : receiptDtos.get(i).getFee());
                    this.txTransferParser(receiptDtos.get(i));
                    if (!ObjectUtils.isEmpty(receiptDtos.get(i).getTagsTransfer())) {
                        List<InternalTransaction> internalTransactionList = new ArrayList<>();
                        for (int j = 0; j < receiptDtos.get(i).getTagsTransfer().size(); j++) {
                            //解析内部交易数据
                            InternalTransaction internalTransaction = this.InternalTransferParser(receiptDtos.get(i).getTxId(), receiptDtos.get(i).getHeight(), receiptDtos.get(i).getTagsTransfer().get(j), "common");
                            internalTransactionList.add(internalTransaction);
                            // Same duplication rule as in the other entry points, with equals
                            // called on the record's contract, so a null contract throws.
                            if (internalTransaction.getContract().equals("bcbtestWFgRp3xEQoVmqteUeMZFzgPXYE9n3hds") || internalTransaction.getContract().equals("bcbHBqjr9T2TfNXqbcCDRRdzCnACJ9iZhqff")) {
                                //公链代币CLT
                                InternalTransaction internalTransactionClt = this.InternalTransferParser(receiptDtos.get(i).getTxId(), receiptDtos.get(i).getHeight(), receiptDtos.get(i).getTagsTransfer().get(j), contractService.findByName("token-basic").getAddress());
                                internalTransactionList.add(internalTransactionClt);
                            }
                        }
                        //保存内部交易数据
                        redisService.transferDataSave("internal:" + receiptDtos.get(i).getTxId(), JSONArray.toJSONString(internalTransactionList));
                    } else {
                        //手续费内部交易
                        this.InernalPoundage(receiptDtos.get(i));
                    }
                    commonService.generaterTransfer(receiptDtos.get(i).getTxId());
                }
            }
            //删除交易收据消息队列
            redisService.deleteTaskReceiptQueue(Long.parseLong(block));
            //区块费用入库
            commonService.createBlockFee(Long.parseLong(block), null, totalFee, null, null);
            // The only path that returns true; the finally block still runs first.
            return true;
        } catch (Exception e) {
            this.parserExceptionBlock(Long.parseLong(block));
            log.error("解析区块收据数据失败", e);
        } finally {
            //删除交易收据消息队列
            redisService.deleteTaskReceiptQueue(Long.parseLong(block));
        }
        // Reached only after an exception was caught and the block recorded as failed.
        return false;
    }

    /**
     * 解析收据数据
     *
     * @param object
     * @return
     * @throws Exception
     */
    private List<ReceiptDto> parserReceiptData(JSONObject object) throws Exception {
        // Builds one ReceiptDto per DeliverTx entry, in input order, from result.height and
        // result.results.DeliverTx. A missing result or results object throws
        // NullPointerException, which the calling entry point treats as a failed block.
        List<ReceiptDto> receiptDtos = new ArrayList<>();
        //一个块上获取交易高度
        Long height = object.getJSONObject("result").getLong("height");
        JSONArray deliverTxs = object.getJSONObject("result").getJSONObject("results").getJSONArray("DeliverTx");
        if (ObjectUtils.isEmpty(deliverTxs)) {
            log.warn("该区块不存在交易收据信息");
            // Returns null rather than an empty list; every caller checks the result with
            // CollectionUtils.isEmpty.
            return null;
        }
        for (int i = 0; i < deliverTxs.size(); i++) {
            ReceiptDto receiptDto = new ReceiptDto();
            JSONObject deliverTxObj = deliverTxs.getJSONObject(i);
            //获取高度
            receiptDto.setHeight(height);
            //获取交易状态
            String code = deliverTxObj.getString("code");
            // Only the string code "200" counts as success (status 1); a missing code or any other
            // value gives status 0.
            if ("200".equals(code)) {
                receiptDto.setStatus(1);
            } else {
                receiptDto.setStatus(0);
            }
            //获取交易费用
            receiptDto.setFee(deliverTxObj.getBigDecimal("fee") == null ? BigDecimal.ZERO : deliverTxObj.getBigDecimal("fee"));
            receiptDto.setGas_limit(deliverTxObj.getBigDecimal("gas_limit") == null ? BigDecimal.ZERO : deliverTxObj.getBigDecimal("gas_limit"));
            receiptDto.setGas_used(deliverTxObj.getBigDecimal("gas_used") == null ? BigDecimal.ZERO : deliverTxObj.getBigDecimal("gas_used"));

            // The hash is lower-cased and prefixed with 0x; a missing tx_hash throws here.
            // Example: tx_hash ABC12 gives tx id 0xabc12, which then keys the "receipt:" and
            // "internal:" entries and the fee-tag entry.
            String txId = "0x" + deliverTxObj.getString("tx_hash").toLowerCase();
            //设置Txid
            receiptDto.setTxId(txId);
            JSONArray tags = deliverTxObj.getJSONArray("tags");
            if (!ObjectUtils.isEmpty(tags)) {
                // tagsList collects transfer-type tags for internal transactions, array collects
                // all other kept tags as outer data, setOwnerSet collects the index segment of
                // std::setOwner keys, and feeArray keeps raw fee tags.
                List<JSONObject> tagsList = new ArrayList<>();
                JSONArray array = new JSONArray();
                //如果处理多签关系
                Set<Integer> setOwnerSet = new HashSet<>();

                JSONArray feeArray = new JSONArray();

                for (int j = 0; j < tags.size(); j++) {
                    JSONObject tagObject = tags.getJSONObject(j);
                    Map<String, Object> resultMap = new HashMap();
                    // Key and value are both decoded with TransferUtil.decodeString; the decoded
                    // value must be JSON, since it is parsed straight away and a failure ends the
                    // whole block.
                    String key = TransferUtil.decodeString(tagObject.getString("key"));
                    resultMap.put("key", key);
                    Map<String, Object> tempMapOne = new HashMap<>();
                    JSONObject tempObject = JSONObject.parseObject(TransferUtil.decodeString(tagObject.getString("value")));
                    String name = tempObject.getString("name");
                    // Transfer-type tags (transfer, std::transfer, transferFee, any case) go to
                    // the else branch; every other name is dispatched by kind here.
                    if (!"transfer".equalsIgnoreCase(name) && !"std::transfer".equalsIgnoreCase(name) && !"transferFee".equalsIgnoreCase(name)) {
                        // A newToken tag creates a Contract from its decoded receiptBytes,
                        // registers tokenAddress with addContractMethod, and saves it through
                        // ContractService and CommonService during parsing, before the
                        // transaction's receipt is written.
                        if ("newToken".equalsIgnoreCase(name) || "std::newToken".equalsIgnoreCase(name)) {
                            String receiptBytes = tempObject.getString("receiptBytes");
                            JSONObject jsonObject = JSONObject.parseObject(TransferUtil.decodeString(receiptBytes));
                            Contract contract = new Contract();
                            contract.setAddSupplyEnabled(jsonObject.getBoolean("addSupplyEnabled"));
                            contract.setBurnEnabled(jsonObject.getBoolean("burnEnabled"));
                            contract.setGasPrice(jsonObject.getBigInteger("gasprice"));
                            contract.setInitSupply(jsonObject.getBigInteger("totalSupply"));
                            contract.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
                            contract.setName(jsonObject.getString("name"));
                            contract.setOwner(jsonObject.getString("accountAddress"));
                            contract.setSymbol(jsonObject.getString("symbol"));
                            contract.setAddress(jsonObject.getString("tokenAddress"));
                            contract.setVersion(jsonObject.getString("version"));
                            contract.setRecordCreateTime(new Date());
                            redisService.addContractMethod(contract.getAddress());
                            contractService.save(contract);
                            commonService.contractSave(contract);

                        } else if ("fee".equalsIgnoreCase(name) || "std::fee".equalsIgnoreCase(name)) {
                            redisService.addContractMethod(tempObject.getString("contractAddress"));
                            if (!StringValueUtil.isNumber(key)) {
                                feeArray.add(tagObject);
                            }
                        } else if (!"totalFee".equalsIgnoreCase(name)) {
                            redisService.addContractMethod(tempObject.getString("contractAddress"));
                            array.add(this.preparOuterData(tempObject, key));
                        }
                    } else {
                        // The value map is rebuilt with receiptBytes decoded to text, then the map
                        // is serialized and parsed again to get the JSONObject stored in tagsList.
                        tempMapOne.put("name", name);
                        String contractAddress = tempObject.getString("contractAddress");
                        redisService.addContractMethod(tempObject.getString("contractAddress"));
                        tempMapOne.put("contractAddress", contractAddress);
                        tempMapOne.put("receiptBytes", TransferUtil.decodeString(tempObject.getString("receiptBytes")));
                        tempMapOne.put("receiptHash", tempObject.getString("receiptHash"));

                        resultMap.put("value", tempMapOne);
                        tagsList.add(JSONObject.parseObject(JSONObject.toJSONString(resultMap)));
                    }
                    // These checks run for every tag, whatever the branch above did, so
                    // onCancellation, std::addSupply, std::Burn and std::setOwner tags are also
                    // kept in the outer data.
                    if ("onCancellation".equalsIgnoreCase(name)) {
                        //超级节点注销
                        Contract contract = contractService.findByAddress(valriRexConfigure.getContractAddress());
                        if (!ObjectUtils.isEmpty(contract)) {
                            contract.setInitSupply(new BigInteger("66000000000000000"));
                            contractService.save(contract);
                            commonService.contractUpdate(contract);
                        }
                    } else if ("std::addSupply".equalsIgnoreCase(name) || "std::Burn".equalsIgnoreCase(name)) {
                        //代币的总发行量发送改变
                        String contractAddress = StringValueUtil.isEmpty(tempObject.getString("contractAddress")) ? tempObject.getString("contractAddr") : tempObject.getString("contractAddress");
                        redisService.addContractMethod(tempObject.getString("contractAddress"));
                        // The address comes from contractAddress, or from contractAddr when that
                        // is empty; if no contract matches, the token field of the decoded
                        // receiptBytes is tried. The receipt's totalSupply then replaces the
                        // stored supply.
                        Contract contract = contractService.findByAddress(contractAddress);
                        JSONObject valueJson = JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes")));
                        if (ObjectUtils.isEmpty(contract)) {
                            contractAddress = valueJson.getString("token");
                            contract = contractService.findByAddress(contractAddress);
                        }

                        if (!ObjectUtils.isEmpty(contract)) {
                            contract.setInitSupply(valueJson.getBigInteger("totalSupply"));
                            contractService.save(contract);
                            commonService.contractUpdate(contract);
                        }
                    } else if ("std::setOwner".equalsIgnoreCase(name)) {
                        //多签的拥有者发发生改变
                        String[] keyArr = key.split("/");
                        // Keys are slash paths with a leading slash, so split puts an empty string
                        // at index 0 and index 1 is the first segment. Example:
                        // /3/0/0/std::setOwner splits into "", "3", "0", "0", "std::setOwner" and
                        // segment "3" is passed to getIntValue. A key without a slash throws
                        // ArrayIndexOutOfBoundsException.
                        int ownerLine = StringValueUtil.getIntValue(keyArr[1]);
                        setOwnerSet.add(ownerLine);

                    }

                }
                if (!feeArray.isEmpty()) {
                    // The Redis key is the configured fee prefix joined with the tx id through
                    // StringValueUtil.appendString.
                    String key = StringValueUtil.appendString(valriRexConfigure.getRedisFee(), txId);
                    redisService.setValueByKey(key, feeArray.toString());
                }
                // Owner changes are applied only after the whole tag list is read, because the
                // matching std::transfer tags may come before or after the setOwner tag;
                // updateBalanceInfo scans and decodes every tag again.
                if (!CollectionUtils.isEmpty(setOwnerSet)) {
                    this.updateBalanceInfo(setOwnerSet, tags);
                }
                //设置标签交易信息
                receiptDto.setTagsTransfer(tagsList);
                receiptDto.setTagsOuterData(array.toString());
            }
            receiptDtos.add(receiptDto);
        }
        return receiptDtos;
    }

    /**
     * 更新拥有者的信息
     *
     * @param array JSONArray
     */
    private void updateBalanceInfo(Set<Integer> setOwnerList, JSONArray array) throws Exception {
        // For each std::transfer tag whose index segment, parsed as for setOwner, is in the set,
        // the transfer is treated as an ownership handover: the sender's balance for that token
        // becomes 0, the receiver's becomes the transferred value, and the contract's owner
        // becomes the receiver.
        for (int j = 0; j < array.size(); j++) {
            JSONObject tagObject = array.getJSONObject(j);
            String key = TransferUtil.decodeString(tagObject.getString("key"));
            JSONObject tempObject = JSONObject.parseObject(TransferUtil.decodeString(tagObject.getString("value")));
            String name = tempObject.getString("name");
            if ("std::transfer".equalsIgnoreCase(name)) {
                //数组中的第二个参数的变动
                String[] keyArr = key.split("/");
                // Same parse as for std::setOwner keys, so the transfer and the setOwner tag are
                // paired by this index segment.
                int ownerLine = StringValueUtil.getIntValue(keyArr[1]);
                if (setOwnerList.contains(ownerLine)) {
                    JSONObject receiptBytesObj = JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes")));
                    String token = receiptBytesObj.getString("token");
                    String from = receiptBytesObj.getString("from");
                    String to = receiptBytesObj.getString("to");
                    BalanceAddress balanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(from, token);
                    if (!ObjectUtils.isEmpty(balanceAddress)) {
                        // An existing sender row is zeroed, and a missing one is created with
                        // zero, so the sender always ends with a stored row for the token.
                        balanceAddress.setBalanace(new Double("0"));
                    } else {
                        balanceAddress = new BalanceAddress();
                        balanceAddress.setRecordCreateTime(new Date());
                        balanceAddress.setBalanace(new Double("0"));
                        balanceAddress.setAddress(from);
                        balanceAddress.setTokenAddress(token);
                    }
                    balanceAddressRepository.save(balanceAddress);
                    BalanceAddress toBalanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(to, token);
                    if (toBalanceAddress == null) {
                        toBalanceAddress = new BalanceAddress();
                        toBalanceAddress.setRecordCreateTime(new Date());
                        toBalanceAddress.setAddress(to);
                        toBalanceAddress.setTokenAddress(token);
                    }
                    // fastjson's getDoubleValue returns 0 when value is absent, so a missing value
                    // stores 0 for the receiver.
                    toBalanceAddress.setBalanace(receiptBytesObj.getDoubleValue("value"));
                    balanceAddressRepository.save(toBalanceAddress);
                    // The owner is set on the repository row, which is saved through both the
                    // repository and contractService; a second lookup through
                    // contractService.findByAddress then updates whatever that service returns as
                    // well.
                    Contract contract = contractRepository.findByAddress(token);
                    if (!ObjectUtils.isEmpty(contract)) {
                        contract.setOwner(to);
                        contractRepository.save(contract);
                        contractService.save(contract);
                    }
                    Contract redisContract = contractService.findByAddress(token);
                    if (!ObjectUtils.isEmpty(redisContract)) {
                        redisContract.setOwner(to);
                        contractService.save(redisContract);
                    }

                }
            }
        }
    }

    private List<ReceiptDto> parserOuterData(JSONObject jsonObject) throws Exception {
        // Parser used by analysisReceiptMessage. Unlike parserReceiptData it puts only tags named
        // transfer (any case) in the transfer list, drops fee tags, sends every other name
        // including totalFee, std::transfer and transferFee to outer data without its key, matches
        // newToken case-sensitively, and handles only onCancellation among the supply and owner
        // cases.
        List<ReceiptDto> receiptDtos = new ArrayList<>();
        //一个块上获取交易高度
        Long height = jsonObject.getJSONObject("result").getLong("height");
        JSONArray deliverTxs = jsonObject.getJSONObject("result").getJSONObject("results").getJSONArray("DeliverTx");
        if (ObjectUtils.isEmpty(deliverTxs)) {
            log.warn("该区块不存在交易收据信息");
            return null;
        }


        for (int i = 0; i < deliverTxs.size(); i++) {
            ReceiptDto receiptDto = new ReceiptDto();
            JSONObject deliverTxObj = deliverTxs.getJSONObject(i);
            //获取高度
            receiptDto.setHeight(height);
            //获取交易状态
            String code = deliverTxObj.getString("code");
            // Fee and gas fields are read only for code 200, so failed transactions keep them null
            // and the stored receipt has a null fee.
            if ("200".equals(code)) {
                receiptDto.setStatus(1);
                receiptDto.setFee(deliverTxObj.getBigDecimal("fee"));
                receiptDto.setGas_limit(deliverTxObj.getBigDecimal("gas_limit"));
                receiptDto.setGas_used(deliverTxObj.getBigDecimal("gas_used"));
            } else {
                receiptDto.setStatus(0);
            }
            //设置Txid
            receiptDto.setTxId("0x" + deliverTxObj.getString("tx_hash").toLowerCase());
            JSONArray tags = deliverTxObj.getJSONArray("tags");
            if (!ObjectUtils.isEmpty(tags)) {
                List<JSONObject> tagsList = new ArrayList<>();
                JSONArray array = new JSONArray();
                for (int j = 0; j < tags.size(); j++) {
                    JSONObject tagObject = tags.getJSONObject(j);
                    Map<String, Object> resultMap = new HashMap();
                    resultMap.put("key", TransferUtil.decodeString(tagObject.getString("key")));
                    Map<String, Object> tempMapOne = new HashMap<>();
                    JSONObject tempObject = JSONObject.parseObject(TransferUtil.decodeString(tagObject.getString("value")));
                    // The name is read without a null check, so a tag without a name throws and
                    // fails the block.
                    if (tempObject.getString("name").equalsIgnoreCase("transfer")) {
                        tempMapOne.put("name", tempObject.getString("name"));
                        String contractAddress = tempObject.getString("contractAddress");
                        tempMapOne.put("contractAddress", contractAddress);
                        tempMapOne.put("receiptBytes", TransferUtil.decodeString(tempObject.getString("receiptBytes")));
                        tempMapOne.put("receiptHash", tempObject.getString("receiptHash"));

                        resultMap.put("value", tempMapOne);
                        tagsList.add(JSONObject.parseObject(JSONObject.toJSONString(resultMap)));
                    } else if (!tempObject.getString("name").equalsIgnoreCase("fee")) {
                        if (tempObject.getString("name").equals("newToken")) {
                            JSONObject _object = JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes")));
                            Contract contract = new Contract();
                            contract.setAddSupplyEnabled(_object.getBoolean("addSupplyEnabled"));
                            contract.setBurnEnabled(_object.getBoolean("burnEnabled"));
                            contract.setGasPrice(_object.getBigInteger("gasprice"));
                            contract.setInitSupply(_object.getBigInteger("totalSupply"));
                            contract.setIsDomain(Contract.CONTRACT_TYPE_ZERO);
                            contract.setName(_object.getString("name"));
                            contract.setOwner(_object.getString("accountAddress"));
                            contract.setSymbol(_object.getString("symbol"));
                            contract.setAddress(_object.getString("tokenAddress"));
                            contract.setVersion(_object.getString("version"));
                            contract.setRecordCreateTime(new Date());
                            contractService.save(contract);
                            commonService.contractSave(contract);

                        }
                        // newToken tags are both saved as contracts and kept in the outer data.
                        array.add(this.preparOuterData(tempObject));
                    }
                    if ("onCancellation".equalsIgnoreCase(tempObject.getString("name"))) {
                        //超级节点注销
                        Contract contract = contractService.findByAddress(valriRexConfigure.getContractAddress());
                        if (!ObjectUtils.isEmpty(contract)) {
                            contract.setInitSupply(new BigInteger("66000000000000000"));
                            contractService.save(contract);
                            commonService.contractUpdate(contract);
                        }
                    }

                }
                receiptDto.setTagsTransfer(tagsList);
                receiptDto.setTagsOuterData(array.toString());
            }
            receiptDtos.add(receiptDto);
        }
        return receiptDtos;
    }

    /**
     * 代码包具体内容
     */
    public static JSONObject preparOuterData(JSONObject tempObject) throws Exception {

        // Copies name, contractAddress and receiptHash and replaces receiptBytes with its decoded
        // text parsed as JSON, so the outer data holds a nested object, unlike the decoded string
        // kept for transfer tags.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", tempObject.getString("name"));
        jsonObject.put("contractAddress", tempObject.getString("contractAddress"));
        jsonObject.put("receiptBytes", JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes"))));
        jsonObject.put("receiptHash", tempObject.getString("receiptHash"));
        return jsonObject;
    }

    public static JSONObject preparOuterData(JSONObject tempObject, String key) throws Exception {
        // Same as the one-argument form plus the decoded tag key, which parserReceiptData passes
        // so each outer-data entry records its tag path.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("name", tempObject.getString("name"));
        jsonObject.put("contractAddress", tempObject.getString("contractAddress"));
        jsonObject.put("receiptBytes", JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes"))));
        jsonObject.put("receiptHash", tempObject.getString("receiptHash"));
        return jsonObject;
    }

    /**
     * 包装数据
     *
     * @param tempObject
     * @return
     * @throws Exception
     */
    public static String outerPutData(JSONObject tempObject) throws Exception {

        // Builds tab-indented text rather than JSON: name and contractAddress each on a line, then
        // each decoded receiptBytes entry as key:value, then receiptHash. A null value inside
        // receiptBytes throws on toString.
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        sb.append("\tname: " + tempObject.getString("name") + "\n");
        sb.append("\tcontractAddress: " + tempObject.getString("contractAddress") + "\n");

        Map<String, Object> innerTempMap = JSONObject.parseObject(TransferUtil.decodeString(tempObject.getString("receiptBytes")));
        sb.append("\treceiptBytes：\n\t{\n");

        for (String key : innerTempMap.keySet()) {
            sb.append("\t\t" + key + ":" + innerTempMap.get(key).toString() + "\n");
        }
        sb.append("\t}\n");
        sb.append("\treceiptHash: " + tempObject.getString("receiptHash"));
        sb.append("\n}");
        return sb.toString();
    }


    public static void main(String[] args) {
        String s = "/0/0/0/std::fee";
        String[] arr = s.split("/");
        System.out.println(arr.toString());

    }


    /***
     * 存储内部交易反手续费
     * @param txHash
     * @param transfer
     * @return
     */
    public InternalTransaction saveTransferFee(String txHash, Long height, JSONObject transfer) {
        // Builds the record for a transferFee tag: num is segment index 2 of the key, the contract
        // is the configured base contract address, and the coin code is the symbol of
        // contractService.findByAddress("token-basic"). Example: key /0/1/0/transferFee gives
        // segment "1" for num. If the lookup returns null, getSymbol throws and the block fails.
        InternalTransaction internalTransaction = new InternalTransaction();
        internalTransaction.setParentTxHash(txHash);
        internalTransaction.setBlock(height);
        String key = transfer.getString("key");
        internalTransaction.setNum(StringValueUtil.getIntValue(key.split("/")[2]));
        internalTransaction.setCoinCode(contractService.findByAddress("token-basic").getSymbol());
        internalTransaction.setFromAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("from"));
        internalTransaction.setToAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("to"));
        internalTransaction.setMethodDesc("transferFee");
        internalTransaction.setContract(valriRexConfigure.getContractAddress());
        internalTransaction.setRecordCreateTime(new Date());
        internalTransaction.setKey(key);
        // value comes from receiptBytes.value through ReciptUnit.parseValue; the result must be a
        // decimal string, or the BigDecimal constructor throws NumberFormatException.
        internalTransaction.setValue(new BigDecimal(ReciptUnit.parseValue(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("value"))));
        return internalTransaction;
    }


    /**
     * 内部交易解析
     */
    public InternalTransaction analysisInternalTransfee(String txHash, Long height, JSONObject transfer, String baseContract) {
        // baseContract is either the literal "common", meaning the token field of receiptBytes is
        // used, or an explicit address for the duplicated record; a null baseContract throws when
        // compared.
        InternalTransaction internalTransaction = new InternalTransaction();
        internalTransaction.setParentTxHash(txHash);
        internalTransaction.setBlock(height);
        internalTransaction.setCoinCode("null");
        String key = transfer.getString("key");
        internalTransaction.setKey(key);
        // With a slash key of exactly four parts, num is the part at index 2; a slash key with any
        // other count keeps 0; a key without a slash is read as an integer, with 0 when absent.
        // Example: /0/2/std::transfer splits into "", "0", "2", "std::transfer", so num comes from
        // "2".
        int num = 0;
        if (!StringUtils.isEmpty(key) && key.contains("/")) {
            String[] numArr = key.split("/");
            if (numArr.length == 4) {
                num = StringValueUtil.getIntValue(numArr[2]);
            }
        } else {
            num = transfer.getInteger("key") == null ? 0 : transfer.getInteger("key");
        }
        if (!baseContract.equals("common")) {
            internalTransaction.setContract(baseContract);
        } else {
            //普通的代币合约
            internalTransaction.setContract(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("token"));

        }

        internalTransaction.setNum(num);
        internalTransaction.setFromAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("from"));
        internalTransaction.setToAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("to"));
        internalTransaction.setMethodDesc("transfer");
        internalTransaction.setAge("null");
        internalTransaction.setRecordCreateTime(new Date());
        // get("value").toString() accepts a number or a string, but a missing value throws
        // NullPointerException.
        String value = ReciptUnit.parseValue(transfer.getJSONObject("value").getJSONObject("receiptBytes").get("value").toString());
        internalTransaction.setValue(new BigDecimal(value));
        // Every parsed transfer calls deleteBlockReward with its block height as a string.
        redisService.deleteBlockReward(internalTransaction.getBlock().toString());
        return internalTransaction;
    }


    /**
     * 内部交易解析
     */
    public InternalTransaction InternalTransferParser(String txHash, Long height, JSONObject transfer, String baseContract) {
        // Form used by analysisReceiptMessage: num is always the key read as an integer, 0 when
        // absent, whatever baseContract is, and value is read with getString. ObjectUtils.isEmpty
        // is true for an Integer only when it is null.
        InternalTransaction internalTransaction = new InternalTransaction();
        internalTransaction.setParentTxHash(txHash);
        internalTransaction.setBlock(height);
        internalTransaction.setCoinCode("null");
        if (!baseContract.equals("common")) {
            internalTransaction.setContract(baseContract);
            internalTransaction.setNum(ObjectUtils.isEmpty(transfer.getInteger("key")) ? 0 : transfer.getInteger("key"));
        } else {
            //普通的代币合约
            internalTransaction.setContract(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("token"));
            internalTransaction.setNum(ObjectUtils.isEmpty(transfer.getInteger("key")) ? 0 : transfer.getInteger("key"));
        }
        internalTransaction.setFromAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("from"));
        internalTransaction.setToAddress(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("to"));
        internalTransaction.setMethodDesc("transfer");
        internalTransaction.setAge("null");
        internalTransaction.setRecordCreateTime(new Date());
        internalTransaction.setValue(new BigDecimal(ReciptUnit.parseValue(transfer.getJSONObject("value").getJSONObject("receiptBytes").getString("value"))));
        // getBlock returns the height passed in, so a null height makes toString throw here.
        redisService.deleteBlockReward(internalTransaction.getBlock().toString());

        return internalTransaction;
    }


    /**
     * 内部交易反手续费记录解析
     */
    public Boolean preparInternalTransaction(ReceiptDto receiptDto) throws Exception {

        // Builds the fee-split records for a transaction without transfer tags and stores them
        // under "internal:" plus the tx id. A failed transaction (status 0) gets one record
        // holding only its parent tx hash.
        List<InternalTransaction> internalTransactions = new ArrayList<>();
        if (receiptDto.getStatus() == 0) {
            InternalTransaction internalTransaction = new InternalTransaction();
            internalTransaction.setParentTxHash(receiptDto.getTxId());
            internalTransactions.add(internalTransaction);
        } else {
            //普通交易
            BigDecimal fee = new BigDecimal(TransferUtil.changeCongToBCB(receiptDto.getFee().toPlainString()));
            String txHash = receiptDto.getTxId();
            // Four shares: indexes 0 to 2 read a PoundageDto from Redis under the three configured
            // reward keys, and index 3 is a fixed 0.2 share to the literal address
            // validateAddress. Each value is percent times converted fee, e.g. 0.2 × 5 = 1.0. A
            // null PoundageDto from Redis makes getAddress throw and fails the block.
            for (int index = 0, size = 4; index < size; index++) {
                PoundageDto poundageDto = null;
                if (index == 0) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardR());
                    log.info(valriRexConfigure.getRewardR() + ":" + (poundageDto == null));
                } else if (index == 1) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardBB());
                    log.info(valriRexConfigure.getRewardBB() + ":" + (poundageDto == null));
                } else if (index == 2) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardBT());
                    log.info(valriRexConfigure.getRewardBT() + ":" + (poundageDto == null));
                } else if (index == 3) {
                    poundageDto = new PoundageDto();
                    poundageDto.setRewardPercent(BigDecimal.valueOf(0.2));
                    poundageDto.setAddress("validateAddress");
                }

                // The token-basic contract, looked up on each of the four passes, supplies the
                // contract address and coin symbol.
                Contract contract = contractService.findByName("token-basic");
                InternalTransaction internalTransaction = new InternalTransaction();
                internalTransaction.setFromAddress("null");
                internalTransaction.setContract(contract.getAddress());
                internalTransaction.setAge("null");
                // num holds the share index 0 to 3 and type is "fee"; InernalPoundage sets
                // neither.
                internalTransaction.setNum(index);
                internalTransaction.setMethodDesc("transfer");
                internalTransaction.setCoinCode(contract.getSymbol());
                internalTransaction.setBlock(receiptDto.getHeight());
                internalTransaction.setParentTxHash(receiptDto.getTxId());
                internalTransaction.setToAddress(poundageDto.getAddress());
                internalTransaction.setParentTxHash(txHash);
                internalTransaction.setValue(poundageDto.getRewardPercent().multiply(fee));
                internalTransaction.setType("fee");
                internalTransactions.add(internalTransaction);

            }
        }
        redisService.transferDataSave("internal:" + receiptDto.getTxId(), JSONArray.toJSONString(internalTransactions));
        return true;
    }


    /**
     * 内部交易反手续费记录解析
     */
    public Boolean InernalPoundage(ReceiptDto receiptDto) throws Exception {

        // Same fee split as preparInternalTransaction, used by analysisReceipt and
        // analysisReceiptMessage, but its records carry no num and no type. In
        // analysisReceiptMessage a non-200 transaction has a null fee, and the status 0 branch
        // keeps it from being converted.
        List<InternalTransaction> internalTransactions = new ArrayList<>();
        if (receiptDto.getStatus() == 0) {
            InternalTransaction internalTransaction = new InternalTransaction();
            internalTransaction.setParentTxHash(receiptDto.getTxId());
            internalTransactions.add(internalTransaction);
        } else {
            //普通交易
            BigDecimal fee = new BigDecimal(TransferUtil.changeCongToBCB(receiptDto.getFee().toPlainString()));
            String txHash = receiptDto.getTxId();
            for (int i = 0; i < 4; i++) {
                PoundageDto poundageDto = null;
                if (i == 0) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardR());
                    log.info(valriRexConfigure.getRewardR() + "  " + (poundageDto == null));
                } else if (i == 1) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardBB());
                    log.info(valriRexConfigure.getRewardBB() + "  " + (poundageDto == null));
                } else if (i == 2) {
                    poundageDto = redisService.gainPoundageMessage(valriRexConfigure.getRewardBT());
                    log.info(valriRexConfigure.getRewardBT() + "  " + (poundageDto == null));
                } else if (i == 3) {
                    poundageDto = new PoundageDto();
                    poundageDto.setRewardPercent(BigDecimal.valueOf(0.2));
                    poundageDto.setAddress("validateAddress");
                }

                Contract contract = contractService.findByName("token-basic");
                InternalTransaction internalTransaction = new InternalTransaction();
                internalTransaction.setFromAddress("null");
                internalTransaction.setContract(contract.getAddress());
                internalTransaction.setAge("null");
                internalTransaction.setMethodDesc("transfer");
                internalTransaction.setCoinCode(contract.getSymbol());
                internalTransaction.setBlock(receiptDto.getHeight());
                internalTransaction.setParentTxHash(receiptDto.getTxId());
                internalTransaction.setToAddress(poundageDto.getAddress());
                internalTransaction.setParentTxHash(txHash);
                internalTransaction.setValue(poundageDto.getRewardPercent().multiply(fee));
                internalTransactions.add(internalTransaction);

            }
        }
        redisService.transferDataSave("internal:" + receiptDto.getTxId(), JSONArray.toJSONString(internalTransactions));
        return true;
    }


    /**
     * 保存交易到基本属性表和外部属性表
     *
     * @param receiptDto
     * @return
     * @throws Exception
     */
    public Boolean txTransferParser(ReceiptDto receiptDto) throws Exception {
        // Writes the per-transaction receipt as JSON under "receipt:" plus the tx id; outer data
        // is the JSON array text built by the parser, or null when the transaction had no tags.
        TransactionInfo transactionInfo = new TransactionInfo();
        transactionInfo.setGasLimit(receiptDto.getGas_limit());
        transactionInfo.setGasUsed(receiptDto.getGas_used());
        transactionInfo.setFee(receiptDto.getFee());
        transactionInfo.setOuterData(receiptDto.getTagsOuterData());
        transactionInfo.setTxId(receiptDto.getTxId());
        transactionInfo.setStatus(receiptDto.getStatus());
        //记录redis中
        redisService.transferDataSave("receipt:" + transactionInfo.getTxId(), JSONObject.toJSONString(transactionInfo));
        return true;
    }


    /**
     * 解析异常区块数据
     *
     * @param blockHeight
     */
    private void parserExceptionBlock(Long blockHeight) throws Exception {
        // Creates or reuses the exception row for this height, marks it STATUS_DEALING and
        // TYPE_TWO with a fresh create time, then updates Redis in order: repeat-receipt delete,
        // push onto the receipt exception list, task-queue delete, and reset of the success mark
        // set at the start of the analysis methods.
        ExceptionBlockRecord exceptionBlockRecord = exceptionBlockRecordRepository.findByBlockHeight(blockHeight);
        if (ObjectUtils.isEmpty(exceptionBlockRecord)) {
            exceptionBlockRecord = new ExceptionBlockRecord();
        }
        exceptionBlockRecord.setBlockHeight(blockHeight);
        exceptionBlockRecord.setCreateTime(new Date());
        exceptionBlockRecord.setStatus(ExceptionBlockRecord.STATUS_DEALING);
        exceptionBlockRecord.setType(ExceptionBlockRecord.TYPE_TWO);
        exceptionBlockRecordRepository.save(exceptionBlockRecord);
        redisService.deleteRepeatReceipt(blockHeight.toString());
        redisService.pushReceiptException(blockHeight);
        redisService.deleteTaskReceiptQueue(blockHeight);
        redisService.resetReceiptSuccess(blockHeight.toString());
    }


}
