/*
 * MongoDB repository for BlockFee documents, queried by block height.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.BlockFee;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface BlockFeeRepository extends MongoRepository<BlockFee,ObjectId> {
    /**
     * Returns null when no fee record exists for that height.
     */
    BlockFee findByBlockHeight(Long height);
}
