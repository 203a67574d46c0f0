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
 * A transfer inside a transaction (or a block's mining reward), under its parent hash. A second
 * save of the same transfer (same parent, contract, from, to and num), as when a transaction is
 * finished twice at once, fails with a duplicate-key error.
 */
@Data
@Document(collection = "internal_transaction")
@CompoundIndexes({
        @CompoundIndex(name = "transfer", def = "{'parentTxHash':-1,'contract':-1,'fromAddress':-1,'toAddress':-1,'num':-1}", unique = true),
        @CompoundIndex(name = "toAddress", def = "{'toAddress':-1}")
})
public class InternalTransaction {

    @Id
    private ObjectId id;

    private String parentTxHash;

    private Long block;

    private String age;

    private String contract;

    private String fromAddress;

    private String toAddress;

    private BigDecimal value;

    private String coinCode;

    private String methodDesc;

    private Integer num;

    private String key;

    private String type;

    private Date recordCreateTime;
}
