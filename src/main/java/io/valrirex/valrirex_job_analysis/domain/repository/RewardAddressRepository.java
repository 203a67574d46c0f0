/*
 * MongoDB repository for RewardAddress documents, looked up by reward or read in full.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.RewardAddress;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface RewardAddressRepository extends MongoRepository<RewardAddress, ObjectId> {
    public RewardAddress findByReward(String reward);
    /**
     * A derived query with no criteria, so it returns every document, like findAll().
     */
    public List<RewardAddress> findAllBy();
}
