/*
 * Every 30 seconds trims the block and receipt task queues held in Redis, but only a queue holding
 * more than 2500 entries. Each trim first drops entries already marked successful. It then moves
 * entries more than 50000 below the matching down height to the exception queue. Both halves share
 * one try, so an exception in the block half skips the receipt half for that run and is only
 * logged.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.service.RedisService;

import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class ProcessSuccessBlockSchedule {

    private static final Logger log = LoggerFactory.getLogger(ProcessSuccessBlockSchedule.class);


    @Autowired
    RedisService redisService;

    @Scheduled(fixedDelay = 1000 * 30)
    public void processSuccessBlock() {

        try {
            Long blockQueueCount = redisService.gainBlockQueueSize();
            // The size is unboxed here, so a null size throws and ends the run through the catch.
            if (blockQueueCount > 2500) {
                Set<String> processBlock = redisService.gainAllBlockMessage();
                Iterator<String> itBlock = processBlock.iterator();
                while (itBlock.hasNext()) {
                    String block = itBlock.next();
                    // Empty entries are skipped here, before Long.parseLong.
                    if (!StringUtils.isEmpty(block)) {
                        if (redisService.checkBlockSuccess(block)) {
                            redisService.deleteTaskBlockQueue(Long.parseLong(block));
                        }
                    }
                }

                Long heightBlock = redisService.gainBlockDownHeight();
                // StringUtils.isEmpty takes an Object and is true for null, so this guards against
                // a missing down height.
                if (!StringUtils.isEmpty(heightBlock)) {
                    // Read again so entries removed by the first pass are not revisited.
                    Set<String> processBlock2 = redisService.gainAllBlockMessage();
                    Iterator<String> itBlock2 = processBlock2.iterator();
                    while (itBlock2.hasNext()) {
                        Long block = Long.parseLong(itBlock2.next());
                        // Strictly greater: with down height 120000, block 60000 (gap 60000) moves
                        // to the exception queue, but block 70000 (gap exactly 50000) stays.
                        if (heightBlock - block > 50000) {
                            redisService.pushBlockException(block);
                            redisService.deleteTaskBlockQueue(block);
                        }
                    }
                }
            }

            Long receiptQueueCount = redisService.gainReceiptQueueSize();
            if (receiptQueueCount > 2500) {
                Set<String> processReceipt = redisService.gainAllReceiptMessage();
                Iterator<String> itReceipt = processReceipt.iterator();
                while (itReceipt.hasNext()) {
                    String receipt = itReceipt.next();
                    if (!StringUtils.isEmpty(receipt)) {
                        if (redisService.checkReceiptSuccess(receipt)) {
                            redisService.deleteTaskReceiptQueue(Long.parseLong(receipt));
                        }
                    }
                }

                // Same two passes as for blocks, against the receipt queue, receipt success check
                // and receipt down height.
                Long heightReceipt = redisService.gainReceiptDownHeight();
                if (!StringUtils.isEmpty(heightReceipt)) {
                    Set<String> processReceipt2 = redisService.gainAllReceiptMessage();
                    Iterator<String> it2 = processReceipt2.iterator();
                    while (it2.hasNext()) {
                        Long receipt = Long.parseLong(it2.next());
                        if (heightReceipt - receipt > 50000) {
                            redisService.pushReceiptException(receipt);
                            redisService.deleteTaskReceiptQueue(receipt);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("整理任务队列失败", e);
        }
    }
}
