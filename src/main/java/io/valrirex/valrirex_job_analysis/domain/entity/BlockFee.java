/*
 * MongoDB document for the block_fee collection holding fee data keyed by block height. Lombok
 * generates accessors and a builder; the all-args constructor is package-private, so code outside
 * this package must create instances through the builder.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;

@Document(collection = "block_fee")
@CompoundIndexes({
        // Age gets a descending index, and the blockHeight index is unique, so a second record for
        // the same height is rejected.
        @CompoundIndex(name = "age", def = "{'age':-1}"),
        @CompoundIndex(name = "blockHeight", def = "{'blockHeight':-1}", unique = true)
})
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Data
@Builder
public class BlockFee {

    @Id
    private ObjectId id; //主键ID

    private Long blockHeight; //区块高度

    private String fee; // 燃料交易费

    private String lastMining; //prevhash最新出块节点

    private Date age; //时间

    private Long totalTxHash; // 交易总数

}
