/*
 * MongoDB repository for ExceptionBlockRecord documents, queried by block height, by status with
 * paging, or by status and an earliest nextTime.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;

import java.util.Date;
import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

public interface ExceptionBlockRecordRepository extends MongoRepository<ExceptionBlockRecord, ObjectId> {

    ExceptionBlockRecord findByBlockHeight(Long blockHeight);

    /**
     * Returning a List with a Pageable gives only that page's content, with no total count query.
     */
    List<ExceptionBlockRecord> findByStatus(Integer status,Pageable pageable);

    /**
     * Keeps records whose nextTime is at or after the given date.
     */
    List<ExceptionBlockRecord> findAllByStatusAndNextTimeGreaterThanEqual(Integer status, Date nextTime);

}
