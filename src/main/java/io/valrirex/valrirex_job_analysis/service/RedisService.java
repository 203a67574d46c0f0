/*
 * Wraps the Redis component in named operations for the chain-analysis job. Each method builds a
 * key from a ValriRexConfigure prefix, sometimes followed by a height, hash, name or address, and
 * calls one Redis string, set or sorted-set operation. There are pairs of operations for block and
 * receipt task queues and their success sets, repeat markers and hash locks, retry counters,
 * pending transfer data and IDs, balance and address sets, and contracts awaiting method lookup.
 * Markers and locks are taken by a check or lock call and released by the matching delete or
 * ulock. Most methods let Redis exceptions propagate; a few catch them and return null, a default
 * or nothing.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.component.Redis;
import io.valrirex.valrirex_job_analysis.domain.dto.PoundageDto;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class RedisService {
    private static final Logger log = LoggerFactory.getLogger(RedisService.class);

    @Autowired
    Redis redis;

    @Autowired
    ValriRexConfigure valriRexConfigure;

    /**
     * 删除区块下载任务队列中的成功下载的块
     *
     * @param Height
     * @return Long
     */
    public Long deleteTaskBlockQueue(Long Height) throws Exception {
        // The queue member is the height as decimal text, so 1024L removes the member "1024".
        return redis.setRemove(valriRexConfigure.getRedisBlockQueue(),
                Height + "");
    }

    /**
     * 记录异常区块信息到 set<>set 中 实现记录区块异常信息只记录一次
     *
     * @param block
     */
    public void recordExceptonBlockToSet(String block) {
        // Because this is a set, recording the same block string twice leaves a single entry.
        redis.sSet(valriRexConfigure.getRedisBlockExceptionToSet(), block);
    }

    /**
     * 删除set 中的区块异常信息
     *
     * @param block
     */
    public void deleteExceptonBlockToSet(String block) {
        redis.setRemove(valriRexConfigure.getRedisBlockExceptionToSet(), block);
    }

    /**
     * 获取所有区块下载任务队列中未下载的区块
     *
     * @return Set<String>
     */
    public Set<String> gainAllBlockMessage() {
        return redis.sGet(valriRexConfigure.getRedisBlockQueue());
    }


    /**
     * 获取下载区块任务队列的大小
     *
     * @return Long
     */
    public Long gainBlockQueueSize() {
        return redis.sGetSetSize(valriRexConfigure.getRedisBlockQueue());
    }

    /**
     * 删除区块下载任务队列中的成功下载的块对应的交易回执任务
     *
     * @param Height
     */
    public void deleteTaskReceiptQueue(Long Height) {
        // Uses the same decimal-text form of the height as deleteTaskBlockQueue, so one height
        // clears the matching entry in each queue.
        redis.setRemove(valriRexConfigure.getRedisReceiptQueue(),
                Height + "");
    }

    /**
     * 获取交易回执下载的高度
     *
     * @return
     */
    public Long gainDownReceiptHeight() {
        String height = redis.get(valriRexConfigure.getRedisDownReceiptHeight());
        // A missing or empty value reads as height 0, and non-numeric text throws
        // NumberFormatException.
        if (StringUtils.isEmpty(height)) return 0L;
        return Long.parseLong(height);
    }

    /**
     * 获取所有交易回执下载任务队列中的交易回执
     */
    public Set<String> gainAllReceiptMessage() {
        return redis.sGet(valriRexConfigure.getRedisReceiptQueue());
    }

    /**
     * 获取交易回执任务队列的大小
     *
     * @return Long
     */
    public Long gainReceiptQueueSize() {
        return redis.sGetSetSize(valriRexConfigure.getRedisReceiptQueue());
    }

    /**
     * 设置账户余额任务缓存
     *
     * @param message
     */
    public void setAccountBalanceMessage(String message) {
        redis.sSet(valriRexConfigure.getRedisAddress(), message);
    }

    /**
     * 设置账户处理S3任务缓存
     *
     * @param message
     */
    public void setBalanceAddressMessage(String message) {
        redis.sSet(valriRexConfigure.getRedisAddressS3(), message);
    }

    /**
     * 记录处理区块异常
     *
     * @param Height
     */
    public void pushBlockException(Long Height) {
        // The height is both member and score, so the sorted set is ordered by height, and adding
        // the same height again keeps one entry.
        redis.zAdd(valriRexConfigure.getRedisExceptionPushBlock(), Height.toString(), Height);
    }

    /**
     * 记录处理交易回执异常
     *
     * @param Height
     */
    public void pushReceiptException(Long Height) {
        redis.zAdd(valriRexConfigure.getRedisExceptionPushReceipt(), Height.toString(), Height);
    }

    /**
     * 设置手续费任务缓存
     *
     * @param message
     */
    public void recordPoundageMessage(String name, String message) {
        // The key is the poundage prefix plus name, and a second call with the same name
        // overwrites the first message.
        redis.set(valriRexConfigure.getRedisPoundage() + name, message);
    }

    /**
     * 获取手续费任务缓存
     *
     * @return PoundageDto
     */

    public PoundageDto gainPoundageMessage(String name) throws Exception {
        try {
            // An absent key or malformed JSON yields null. Every exception is caught here, so none
            // escapes despite the throws clause.
            return JSONObject.parseObject(redis.get(valriRexConfigure.getRedisPoundage() + name), PoundageDto.class);
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * 校验下载区块重复
     *
     * @param block
     * @return
     */
    public Boolean checkRepeatBlock(String block) throws Exception {
        // True means the marker already existed. False means this call has just called setLock on
        // the marker, whose result is not read here.
        if (redis.hasKey(valriRexConfigure.getRedisBlockRepeat() + block)) {
            return true;
        } else {
            redis.setLock(valriRexConfigure.getRedisBlockRepeat() + block, block);
            return false;
        }
    }

    /**
     * 删除下载区块重复
     *
     * @param block
     */
    public void deleteRepeatBlock(String block) {
        // Removing the marker lets checkRepeatBlock return false again for this block.
        redis.del(valriRexConfigure.getRedisBlockRepeat() + block);
    }


    /**
     * 校验下载交易回执重复
     *
     * @param block
     * @return
     */
    public Boolean checkRepeatReceipt(String block) throws Exception {
        // Uses the same check-then-mark pattern as checkRepeatBlock, under the receipt-repeat
        // prefix.
        if (redis.hasKey(valriRexConfigure.getRedisReceiptRepeat() + block)) {
            return true;
        } else {
            redis.setLock(valriRexConfigure.getRedisReceiptRepeat() + block, block);
            return false;
        }
    }

    /**
     * 删除交易回执重复
     *
     * @param block
     */
    public void deleteRepeatReceipt(String block) {
        redis.del(valriRexConfigure.getRedisReceiptRepeat() + block);
    }

    /**
     * 锁区块
     *
     * @param lockMessage
     * @return
     */
    public boolean lockKey(String lockMessage) {
        // The key is the lock prefix joined with lockMessage, the value is lockMessage itself, and
        // 1000L is passed to the component as its third argument.
        return redis.lockKey(StringValueUtil.appendString(valriRexConfigure.getRedisLock(), lockMessage), lockMessage, 1000L);
    }

    /**
     * 解锁
     *
     * @param lockMessage
     * @return
     */
    public boolean releaseLock(String lockMessage) {
        // Must be given the same lockMessage as lockKey, so that both the key and the expected
        // value match.
        return redis.releaseLock(StringValueUtil.appendString(valriRexConfigure.getRedisLock(), lockMessage), lockMessage);
    }

    /**
     * 锁交易hash，已存在则表示已锁 并发情况下只获得一把锁
     *
     * @param lockMessage
     * @return
     * @throws Exception
     */
    public Boolean lockTxHash(String lockMessage) throws Exception {
        // Returns true when the key already exists, meaning the lock was not taken here. Returns
        // false when this call created it; of callers that race on an absent key, only one does.
        // The key lasts until ulock.
        if (redis.hasKey(valriRexConfigure.getRedisLock() + lockMessage)) {
            return true;
        } else {
            return !redis.setLock(valriRexConfigure.getRedisLock() + lockMessage, lockMessage);
        }
    }

    /**
     * 解锁交易hash
     *
     * @param lockMessage
     */
    public void ulock(String lockMessage) {
        // Deleting the key lets the next lockTxHash with this message create it again and return
        // false.
        redis.del(valriRexConfigure.getRedisLock() + lockMessage);
    }


    /**
     * 记录已处理的区块
     *
     * @param block
     */
    public void recordBlockSucess(String block) {
        redis.sSet(valriRexConfigure.getRedisBlockSucess(), block);
    }

    /**
     * 删除已经处理过的区块
     *
     * @param block
     */
    public void resetBlockSuccess(String block) {
        // Removes the block from the success set, so checkBlockSuccess reports false for it
        // afterwards.
        redis.setRemove(valriRexConfigure.getRedisBlockSucess(), block);
    }


    /**
     * 记录已处理的交易回执
     *
     * @param block
     */
    public void recordReceiptSucess(String block) {
        redis.sSet(valriRexConfigure.getRedisReceiptSucess(), block);
    }

    /**
     * 判断区块是否处理过
     *
     * @param block
     * @return
     */
    public Boolean checkBlockSuccess(String block) {
        // Reports whether recordBlockSucess has stored this block and resetBlockSuccess has not
        // removed it since.
        return redis.sHasKey(valriRexConfigure.getRedisBlockSucess(), block);
    }

    /**
     * 判断回执是否处理过
     *
     * @param block
     * @return
     */
    public Boolean checkReceiptSuccess(String block) {
        return redis.sHasKey(valriRexConfigure.getRedisReceiptSucess(), block);
    }

    /**
     * 删除回执已下载成功的缓存
     *
     * @param block
     */
    public void resetReceiptSuccess(String block) {
        redis.setRemove(valriRexConfigure.getRedisReceiptSucess(), block);
    }

    /**
     * 出块奖励保存缓存
     * @param block
     * @param address
     */
    public void blockRewardSave(String block, String address) {
        redis.set(valriRexConfigure.getRedisBlockReward()+block,address);
    }

    /**
     * 获取出块奖励
     *
     * @param block
     * @return
     */
    public String gainBlockReward(String block) {
        // Null means no reward has been saved for the block; the existence check and the read are
        // separate calls.
        String address = null;
        if (redis.hasKey(valriRexConfigure.getRedisBlockReward() + block)) {
            address = redis.get(valriRexConfigure.getRedisBlockReward() + block);
        }
        return address;
    }

    /**
     * 删除出块奖励缓存
     *
     * @param block
     */
    public void deleteBlockReward(String block) {
        redis.del(valriRexConfigure.getRedisBlockReward() + block);
    }

    /**
     * 记录带转账的数据
     * @param key
     * @param message
     */
    public void transferDataSave(String key, String message) {
        // The key is the data prefix plus key. deleteInternalReceiptTx also deletes keys under
        // this prefix.
        redis.set(valriRexConfigure.getRedisData()+ key, message);
    }

    /**
     * 获取带转账的数据
     * @param key
     * @return
     */
    public String transferGain(String key) {
        return redis.get(valriRexConfigure.getRedisData()+key);
    }

    /**
     * 处理成功删除带转账的数据
     * @param key
     */
    public void transferDataDelete(String key) {
        redis.del(valriRexConfigure.getRedisData()+ key);
    }

    /**
     * 记录带转账的交易
     * @param txId
     */
    public void transferTxSave(String txId) {
        redis.sSet(valriRexConfigure.getRedisTx(),txId);
    }

    /**
     * 删除带转账的交易
     * @param txId
     */
    public void deleteTransferTxSave(String txId) {
        // Does the same removal as transferTxDelete.
        redis.setRemove(valriRexConfigure.getRedisTx(),txId);
    }

    /**
     * 判断带转账交易的数量是否超过1000
     *
     * @return
     */
    public Boolean checkCountElementTx() {
        // True only when the size is strictly above 1000; a set of exactly 1000 gives false.
        if(redis.sGetSetSize(valriRexConfigure.getRedisTx())> 1000){
            return true;
        }
        return false;
    }

    /**
     * 删除处理交易成功
     * @param txId
     */
    public void transferTxDelete(String txId){
        redis.setRemove(valriRexConfigure.getRedisTx(),txId);
    }
    /**
     * 获取需要待转账的交易
     */
    public Set<String> gainAllTxId() {
        return redis.sGet(valriRexConfigure.getRedisTx());
    }

    /**
     * 锁转账交易hash，已存在则表示已锁 并发情况下只获得一把锁
     *
     * @param txHash
     * @return
     * @throws Exception
     */
    public Boolean lockTransferTxHash(String txHash) throws Exception {
        if (redis.hasKey(valriRexConfigure.getRedisLockTransferHash() + txHash)) {
            return true;
        } else {
            return !redis.setLock(valriRexConfigure.getRedisLockTransferHash() + txHash, txHash);
        }
    }

    /**
     * 解锁转账交易hash
     *
     * @param txHash
     */
    public void ulockTransfer(String txHash) {
        redis.del(valriRexConfigure.getRedisLockTransferHash() + txHash);
    }

    /**
     * 判断 txHash 的执行次数是否已超过 num + 2：超过则删除计数并返回 true，否则计数加一并返回 false。
     * @param txHash
     * @param num
     * @return
     */
    public boolean checkCountTrnsferByTxId(String txHash, int num) {
        try {
            // With num 0, the first call stores "1" and the next two raise the count to 2 and 3,
            // all returning false. The fourth sees 3 - 0 > 2, deletes the key and returns true,
            // and the following call starts again at "1".
            if (redis.hasKey(valriRexConfigure.getRedisPushBlock() + txHash)) {
                String cout = redis.get(valriRexConfigure.getRedisPushBlock() + txHash);
                if ((Integer.parseInt(cout) - num) <= 2) {
                    redis.incr(valriRexConfigure.getRedisPushBlock() + txHash, 1l);
                    return false;
                }
                redis.del(valriRexConfigure.getRedisPushBlock() + txHash);
                return true;
            }

            redis.set(valriRexConfigure.getRedisPushBlock() + txHash, "1");
            return false;
        } catch (Exception e) {
            // Any failure, such as a stored count that is not a number, resets the count to "1"
            // and returns false. If this set also fails, the exception propagates.
            redis.set(valriRexConfigure.getRedisPushBlock() + txHash, "1");
            return false;
        }
    }

    /**
     * 删除交易执行次数计数
     * @param txHash
     */
    public void deleteCountTrnsferByTxId(String txHash) {
        redis.del(valriRexConfigure.getRedisPushBlock() + txHash);
    }

    /**
     * 获取下载到本地的区块高度
     * @return
     */
    public Long gainBlockDownHeight(){
        String height = redis.get(valriRexConfigure.getRedisBlockHeight());
        if(!StringUtils.isEmpty(height)){
            // An absent or empty value gives null here, while gainDownReceiptHeight gives 0 in
            // that case.
            return Long.parseLong(height);
        }
        return null;
    }

    /**
     * 获取下载到本地的回执高度
     * @return
     */
    public Long gainReceiptDownHeight(){
        String height = redis.get(valriRexConfigure.getRedisReceiptHeight());
        if(!StringUtils.isEmpty(height)){
            return Long.parseLong(height);
        }
        return null;
    }

    /**
     * 获取链的最后一个高度
     * @return
     */
    public Long lastBlockHeight(){
        Long lastHeight = 0L;
        // An absent key gives 0, and a stored value that is not a number throws
        // NumberFormatException.
        if(redis.hasKey(valriRexConfigure.getLastHeight())){
            lastHeight = Long.parseLong(redis.get(valriRexConfigure.getLastHeight()));
        }
        return lastHeight;
    }

    /**
     * 删除交易回执下载成功的数据
     * @param txHash
     */
    public void deleteInternalReceiptTx(String txHash) {
        // Deletes the receipt and internal entries for the hash, both under the same data prefix
        // used by transferDataSave.
        redis.del(valriRexConfigure.getRedisData()+"receipt:"+txHash);
        redis.del(valriRexConfigure.getRedisData()+"internal:"+txHash);
    }

    /** 记录统计计数
     * @param value
     */
    public void redisCounterSave(String value) {
        redis.set(valriRexConfigure.getRedisCounter(),value);
    }

    /**
     * 获取redis中的计数
     * @return
     */
    public Long gainCount(){
        // An absent counter reads as 1, not 0.
        if(redis.hasKey(valriRexConfigure.getRedisCounter())){
            return Long.parseLong(redis.get(valriRexConfigure.getRedisCounter()));
        }
        return 1L;
    }

    /**
     * 设置 余额缓存
     * @param value
     */
    public void balanceSetSave(String value) {
        redis.sSet(valriRexConfigure.getRedisBalanceSet(),value);
    }

    /**
     * 删除余额缓存
     * @param value
     */
    public void deleteBalanaceSet(String value) {
        redis.setRemove(valriRexConfigure.getRedisBalanceSet(),value);
    }

    /**
     * 从余额缓存中随机取出 count 个元素
     * @param count
     * @return
     */
    public Set<String> sRandomBalance(long count) {
        return redis.sRandomMembers(valriRexConfigure.getRedisBalanceSet(),count);
    }

    /**
     * 获取账户 缓存中 等待查询余额的地址个数
     * @return
     */
    public int gainBalanceSeTSize(){
        // 900 is returned when reading the size fails. The set counted is the one filled by
        // setAccountBalanceMessage.
        int size = 900;
        try {
            size = (int)redis.sGetSetSize(valriRexConfigure.getRedisAddress());
        }catch (Exception e){
            e.printStackTrace();
        }
        return  size;
    }

    /**
     * 获取 链上所有的地址
     * @return
     */
    public Set<String> gainAllAddress() {
        // Reads the address set that accountAddressSave fills and removeAddress trims.
        return redis.sGet(valriRexConfigure.getRedisAddressS2());
    }

    /**
     * 删除账户地址
     * @param value
     */
    public void removeAddress(String value) {
        redis.setRemove(valriRexConfigure.getRedisAddressS2(),value);
    }

    /**
     * 缓存账户的相关的余额
     * @param token
     * @param address
     * @param balance
     */
    public void addressBalanceSave(String token,String address,String balance) {
        // Stored under the balance prefix plus token, "_" and address, so the readers take the key
        // in the form token_address.
        redis.set(valriRexConfigure.getRedisBalance()+token+"_"+address,balance);
    }

    /**
     * 获取 账户余额
     * @param key
     * @return
     * @throws Exception
     */
    public String getBalance(String key) throws Exception {
        // Reading also deletes the key, so each stored balance is returned once. A second call
        // throws until addressBalanceSave writes the key again.
        if(redis.hasKey(valriRexConfigure.getRedisBalance()+key)){
            String balance = redis.get(valriRexConfigure.getRedisBalance()+key);
            redis.del(valriRexConfigure.getRedisBalance()+key);
            return balance;
        }
        throw new Exception("余额未更新");
    }

    /**
     * 获取 账户余额
     * @param key
     * @return
     * @throws Exception
     */
    public Double gainAddressBalance(String key) throws Exception {
        if(redis.hasKey(valriRexConfigure.getRedisBalance()+key)){
            // The value is parsed before the key is deleted, so text that is not a number throws
            // and leaves the key in place.
            Double balance = Double.parseDouble(redis.get(valriRexConfigure.getRedisBalance()+key));
            redis.del(valriRexConfigure.getRedisBalance()+key);
            return balance;
        }
        throw new Exception("余额未更新");
    }

    /**
     * 记录账户地址
     * @param address
     */
    public void accountAddressSave(String address) {
        redis.sSet(valriRexConfigure.getRedisAddressS2(),address);
    }

    /**
     * 缓存合约地址
     * @param contract
     */
    public void addContractMethod(String contract){
        try {
            // Empty contract strings are skipped, and Redis errors are logged rather than thrown.
            if(StringValueUtil.isEmpty(contract)){
                return;
            }
            redis.sSet(valriRexConfigure.getRedisContractAddress(),contract);
        }catch (Exception e){
            log.info("缓存合约{}获取方法信息异常",contract);
        }
    }

    /**
     * 获取需要查询方法的合约
     * @return
     */
    public  Set<String> getContractMethod(){
        try {
            // Returns null on failure, so callers must handle null as well as an empty set.
            return redis.sGet(valriRexConfigure.getRedisContractAddress());
        }catch (Exception e){
            log.info("获取合约获取方法信息异常");
            return null;
        }
    }

    /**
     * 删除缓存合约地址
     * @param contract
     */
    public  void removeContractMethod(String... contract){
        try {
            // All given contracts go to one removal call.
            redis.setRemove(valriRexConfigure.getRedisContractAddress(),contract);
        }catch (Exception e){
            log.info("删除合约{}获取方法信息异常",contract);
        }
    }


    /**
     * Uses the raw key with no configured prefix.
     */
    public void setValueByKey(String key,String value){
        redis.set(key,value);
    }

    /**
     * Returns null on failure, which callers cannot tell apart from an absent key.
     */
    public String getValueByKey(String key){
        try {
            return redis.get(key);
        }catch (Exception e){
            log.info("查询{}缓存失败",key);
            return null;
        }
    }

    public void removeValueByKey(String key){
        redis.del(key);
    }


}
