/*
 * MongoDB repository for BcbContract documents, with a lookup by address.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.BcbContract;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface BcbContractRepository extends MongoRepository<BcbContract, ObjectId> {
    /**
     * A null result tells ChainURLMessageService.saveMethodByContract to insert instead of
     * replace.
     */
    public BcbContract findByAddress(String address);
}
