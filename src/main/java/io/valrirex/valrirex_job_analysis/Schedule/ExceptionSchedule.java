/*
 * Reprocesses exception-block records still in the dealing status, reading 20 at a time by
 * descending block height and moving one page forward per run. A record whose height is now marked
 * successful is set to status 2 and saved. Otherwise its height is pushed again to the block or
 * the receipt exception queue, chosen by the record's type.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.service.RedisService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class ExceptionSchedule {

    private static final Logger log = LoggerFactory.getLogger(ExceptionSchedule.class);



    @Autowired
    RedisService redisService;

    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;



    /**
     * Page index kept across runs: it moves forward after each non-empty page and returns to 0
     * once a page comes back empty. For example, runs read pages 0, 1 and 2, page 3 is empty, and
     * the next run reads page 0.
     */
    private static Integer count = 0;

    @Scheduled(fixedDelay = 1000)
    public void exceptionBlock() {
        List<ExceptionBlockRecord> exceptionBlockRecords = exceptionBlockRecordRepository.findByStatus(ExceptionBlockRecord.STATUS_DEALING, PageRequest.of(count, 20, new Sort(Sort.Direction.DESC, "blockHeight")));
        if (!CollectionUtils.isEmpty(exceptionBlockRecords)) {
            count++;
            for (ExceptionBlockRecord exceptionBlockRecord : exceptionBlockRecords) {
                try {
                    if (redisService.checkBlockSuccess(exceptionBlockRecord.getBlockHeight() + "")) {
                        exceptionBlockRecord.setStatus(2);
                        exceptionBlockRecordRepository.save(exceptionBlockRecord);
                        continue;
                    }
                    // Types are compared through intValue, so a null type throws and the catch
                    // logs it; a type matching neither constant is left untouched.
                    if (exceptionBlockRecord.getType().intValue() == ExceptionBlockRecord.TYPE_ONE.intValue()){
                        redisService.pushBlockException(exceptionBlockRecord.getBlockHeight());
                    }else if (exceptionBlockRecord.getType().intValue() == ExceptionBlockRecord.TYPE_TWO.intValue()){
                        redisService.pushReceiptException(exceptionBlockRecord.getBlockHeight());
                    }

                } catch (Exception e) {
                    // Only the height is logged; the loop continues with the next record.
                    log.error("更新异常区块数据失败" + exceptionBlockRecord.getBlockHeight());
                }
            }
        }else{
            count = 0;
        }
    }
}
