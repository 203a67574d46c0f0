/*
 * MongoDB repository for Method documents, looked up by methodId.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.Method;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * ChainURLMessageService.saveMethod treats a null result as a new Method to create.
 */
public interface MethodRepository extends MongoRepository<Method, ObjectId> {
    /**
     * 通过methodId获取方法
     *
     * @param methodId
     * @return
     */
    Method findByMethodId(String methodId);
}
