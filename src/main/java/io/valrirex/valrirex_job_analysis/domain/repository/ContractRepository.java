/*
 * MongoDB repository for Contract documents, looked up by address.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.Contract;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ContractRepository extends MongoRepository<Contract, ObjectId> {
    /**
     * Returns null when no contract has this address.
     */
    Contract findByAddress(String address);
}
