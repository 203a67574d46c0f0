/*
 * Spring Data MongoDB repository for BalanceAddress documents, adding a lookup by address and
 * token address.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface BalanceAddressRepository extends MongoRepository<BalanceAddress, ObjectId> {
    /**
     * Both fields must match; returns null when nothing does.
     */
    public BalanceAddress findByAddressAndTokenAddress(String address, String tokenAddress);
}
