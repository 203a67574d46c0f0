/*
 * MongoDB repository for TransactionInfo documents, read for one block height or a range of
 * heights.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface TransactionInfoRepository extends MongoRepository<TransactionInfo, ObjectId> {

    //通过区块高度查询交易记录
    List<TransactionInfo> findByBlockHeight(Long blockHeight);

    /**
     * Both bounds are excluded under the Between mapping; endHeight is a primitive long, so it
     * cannot be null.
     */
    List<TransactionInfo> findByBlockHeightBetween(Long startHeight, long endHeight);
}
