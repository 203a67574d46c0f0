/*
 * Every second, walks the transaction ids returned by gainAllTxId and hands each to CommonService
 * for storage. An id is deleted only when that call reports success. Ids that are skipped or not
 * stored stay and are tried again on a later run.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.RedisService;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

//处理交易结果队列中交易信息入库
@Component
public class TransferSchedule {

    private static final Logger log = LoggerFactory.getLogger(TransferSchedule.class);


    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Autowired
    RedisService redisService;

    @Autowired
    CommonService commonService;

    /**
     * fixedRate measures the second from the start of each run, unlike the fixedDelay jobs.
     */
    @Scheduled(fixedRate = 1000)
    public void transfer() throws Exception {
        Set<String> stringSet = redisService.gainAllTxId();
        Iterator<String> it = stringSet.iterator();
        while (it.hasNext()) {
            String txId = it.next();
            boolean locked = redisService.lockTransferTxHash(txId);
            // A true result from the lock call skips the id for this run.
            if (locked) {
                continue;
            }
            // An exception here leaves transfer and ends the run; the ids not yet reached wait for
            // the next one.
            boolean stored = commonService.upgradeCreateBlockInfo(txId);
            if (stored){
                redisService.transferTxDelete(txId);
            }
        }
    }

}
