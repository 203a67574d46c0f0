package io.valrirex.valrirex_job_analysis.Configure;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 绑定 valrirex.configure 前缀下的配置项
 */
@Component
@ConfigurationProperties(prefix = "valrirex.configure")
@Data
public class ValriRexConfigure {
    /**
     * Jms Block Address
     */
    private String jmsBlockAddress;
    /**
     * Jms Transaction Receipt Address
     */
    private String jmsReceiptAddress;
    /**
     * Jms Block Queue
     */
    private String jmsBlockQueue;
    /**
     * Jms Transaction Receipt queue
     */
    private String jmsReceiptQueue;
    /**
     * Redis Block queue
     */
    private String redisBlockQueue;
    /**
     * Redis Transaction Receipt queue
     */
    private String redisReceiptQueue;
    /**
     * Redis Address
     */
    private String redisAddress;
    /**
     * Bcbchain Node Url
     */
    private String bcbchainUrls;
    /**
     * 区块分发异常处理
     */
    private String redisExceptionPushBlock;
    /**
     * 交易回执分发异常处理
     */
    private String redisExceptionPushReceipt;
    /**
     * 落库实时推送
     */
    private String redisPushBlock;
    /**
     * 所有交易中所有带有手续费的交易手续费之和
     */
    private String redisPoundage;
    /**
     * 挖矿交易中的V奖励
     */
    private String rewardV;
    /**
     * 挖矿交易中的R奖励
     */
    private String rewardR;
    /**
     * 挖矿交易中的BB奖励
     */
    private String rewardBB;
    /**
     * 挖矿交易中的BT奖励
     */
    private String rewardBT;
    /**
     * 分布式锁, 更新用户金额操作时防止数据错乱
     */
    private String redisLock;
    /**
     * 防止区块重复落库
     */
    private String redisBlockRepeat;
    /**
     * 防止交易回执重复落库
     */
    private String redisReceiptRepeat;
    /**
     * 区块落库成功列表
     */
    private String redisBlockSucess;
    /**
     * 交易回执落库成功列表
     */
    private String redisReceiptSucess;
    /**
     * 新版挖矿交易中的boe奖励
     */
    private String redisBlockReward;
    /**
     * 挖矿总数和交易总数
     */
    private String redisData;
    /**
     * redis 热点地址
     */
    private String redisTx;
    /**
     * 热点地址落库上一次Transfer交易哈希
     */
    private String redisLockTransferHash;
    /**
     * mysql block table 当前最大高度
     */
    private String redisBlockHeight;
    /**
     * redis receipt table 当前最大高度
     */
    private String redisReceiptHeight;
    /**
     * redis 区块解析异常存储
     */
    private String redisBlockExceptionToSet;
    /**
     * redis 挖矿交易和交易总数统计数据
     */
    private String redisCounter;
    /**
     * redis 存储上一次热点地址落块的区块高度
     */
    private String lastHeight;
    /**
     * redis 存储地址相关数据
     */
    private String redisBalanceSet;
    /**
     * redis 存储地址余额
     */
    private String redisBalance;
    /**
     * redis balance methodid
     */
    private String redisMethodId;
    /**
     * redis balance contract
     */
    private String redisContract;
    /**
     * redis balance address
     */
    private String redisAddressS2;
    /**
     * redis 存储当前落库的回执高度
     */
    private String redisDownReceiptHeight;
    /**
     * Cpu挖矿奖励分配合约地址
     */
    private String contractAddress;
    /**
     * 最后的Cpu挖矿账户地址
     */
    private String lastMiningAccountAddress;
    /**
     * 矿工排行榜
     */
    private String redisAddressS3;
    /**
     * 合约地址
     */
    private String redisContractAddress;
    /**
     * Redis存储上一次的手续费总数
     */
    private String redisFee;
    /**
     * Redis存储上一次的挖矿奖励交易总数
     */
    private String redisTxReward;
    /**
     * BYB合约地址
     */
    private String bybContractAddress;
}
