/*
 * MongoDB document for the transaction_info collection holding one analysed transaction: its block
 * position, parties, amounts, gas figures, contract call data and bookkeeping fields. Lombok's
 * @Data supplies getters, setters, equals, hashCode and toString. The implicit no-argument
 * constructor leaves most fields null but sets the creation time, repair flag and number.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.math.BigDecimal;
import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * The unique index covers txId, blockHeight and number together, so one transaction id can repeat
 * within a block only with a different number.
 */
@Data
@Document(collection = "transaction_info")
@CompoundIndexes(value = {
        @CompoundIndex(name = "txBlock", def = "{'txId':-1,'blockHeight':-1,'number':-1}", unique = true),
})
public class TransactionInfo {

    @Id
    private ObjectId id;

    //区块高度
    private Long blockHeight;

    //交易id
    private String txId;

    //交易在块中的下标
    private Integer txIndex;

    //交易发起方
    private String from;

    //交易接收方
    private String to;

    //合约地址
    private String toContractAddr;

    //交易数量
    private BigDecimal amount;

    //资产代码
    private String coinCode;

    //交易手续费
    private BigDecimal fee;

    //Gas单价
    private BigDecimal gasPrice;

    //Gas 限额度
    private BigDecimal gasLimit;

    //Gas消耗
    private BigDecimal gasUsed;

    //交易状态,1确认 0未确认
    private Integer status;

    //nonce
    private Integer nonce;

    //交易备注
    private String note;

    //是否创建token
    private Boolean isCreateToken;

    //创建token合约地址
    private String newTokenContractAddr;

    //新创建地址
    private String newOwnerAddr;

    //是否是域名:1域名，0非域名交易
    private Integer isDomain;

    //区块时间
    private String txTime;

    //合约方法
    private String methodId;

    //调用合约输入参数
    private String inputData;

    //调用合约输出参数
    private String outerData;

    //交易费类型，fsn：usdt0：fsntoken
    private Integer feeType;

    //换算usdt
    private BigDecimal transactionFee;

    //记录创建时间,统计24小时内交易数
    private Date recordCreateTime = new Date();

    //修复状态,0已修复 1未修复
    private Integer repairStatus = 1;

    //同一个交易hash的 同一个块的下标
    private Integer number = 0;

    //插入同上个number + 1;
    private Integer line;

    // Stays null unless set, unlike the three fields above it, which get defaults at construction.
    private String type;
}
