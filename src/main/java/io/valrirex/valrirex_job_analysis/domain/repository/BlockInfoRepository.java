/*
 * MongoDB repository for BlockInfo documents, read one at a time by height or as a range of
 * heights.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface BlockInfoRepository extends MongoRepository<BlockInfo, ObjectId> {

    public BlockInfo findByHeight(Long height);

    /**
     * Spring Data MongoDB maps Between to $gt/$lt, so both end heights are excluded.
     */
    List<BlockInfo> findBlockInfoByHeightBetween(long startHeight,long endHeight);

}
