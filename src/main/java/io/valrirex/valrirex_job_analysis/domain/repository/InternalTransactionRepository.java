/*
 * MongoDB repository for InternalTransaction documents, found by parent transaction hash with
 * contract and addresses, by recipient, or by age, with paging on the last two.
 */
package io.valrirex.valrirex_job_analysis.domain.repository;

import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;

import java.util.List;

import org.bson.types.ObjectId;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;

/**
 * 内部交易
 */
public interface InternalTransactionRepository extends MongoRepository<InternalTransaction, ObjectId> {

    //查询内部交易数据表当中是否存在  => 父hash/资产地址/转出/转入地址 均相同
    public InternalTransaction findByParentTxHashAndContractAndFromAddressAndToAddress(
            String parentHash, String contract, String fromAddress, String toAddress);

    /**
     * Matches only parent hash and recipient; because the return type is one entity, several
     * matches make Spring Data throw instead of choosing one.
     */
    public InternalTransaction findByParentTxHashAndToAddress(String parentHash, String toAddress);

    //根据交易hash查询该交易关联的交易详情记录
    List<InternalTransaction> findByParentTxHash(String txHash);

    //根据toAddress 分页
    Page<InternalTransaction> findByToAddress(String toAddress, Pageable pageable);

    /**
     * age is matched as an exact string, and the Page result runs an extra count query for the
     * total.
     */
    Page<InternalTransaction> findByAge(String age ,Pageable pageable);

}
