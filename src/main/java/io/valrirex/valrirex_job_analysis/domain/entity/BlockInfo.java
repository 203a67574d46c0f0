/*
 * Maps one stored block to a MongoDB document in the block_info collection through Lombok
 * accessors and Spring Data mapping. Besides the header hashes and counts, it carries the
 * validator list and two BigDecimal amounts, blockFee and lastMining. Height is the field the rest
 * of the program looks blocks up by, as in findByHeight.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import io.valrirex.valrirex_job_analysis.domain.dto.ValidatorDto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * One document per height: a second save for a stored height fails with a duplicate-key error.
 */
@Data
@Document(collection = "block_info")
@CompoundIndexes({
        // The -1 only sets descending order; it is uniqueness, not order, that rejects a repeated
        // height.
        @CompoundIndex(name = "height", def = "{'height':-1}", unique = true)
})
public class BlockInfo {

    @Id
    private ObjectId id;

    private Long height;

    private String hash;

    private String chainId;

    private Date createTime;

    private Integer txCount;

    private Long txTotal;

    private Integer size;

    private String proposerAddr;

    private String rewardAddr;

    private String parentHash;

    private String consensusHash;

    private String validatorsHash;

    private List<ValidatorDto> validators;

    private BigDecimal blockFee;

    private BigDecimal lastMining;
}
