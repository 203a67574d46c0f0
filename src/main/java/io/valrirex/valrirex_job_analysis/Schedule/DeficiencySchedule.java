/*
 * Walks block heights upward from a counter stored in Redis and checks that each is marked
 * successful, stopping 50 heights short of the height from gainBlockDownHeight. The first height
 * not marked successful is pushed to both the block and receipt exception queues. It also ends the
 * run with the counter left on that height, so it is checked again next time. The counter is saved
 * back to Redis at the end of every run.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.RedisService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class DeficiencySchedule {

    private static final Logger log = LoggerFactory.getLogger(DeficiencySchedule.class);

    @Autowired
    RedisService redisService;

    /**
     * Static and public, so it is shared by every instance; each run overwrites it from Redis
     * before use.
     */
    public static Long counter = 1L;


    @Autowired
    BlockInfoRepository blockInfoRepository;
    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Scheduled(fixedDelay = 1000)
    public void deficiency() throws Exception {
        int count = 0;
        counter = redisService.gainCount();
        Long downBlock = redisService.gainBlockDownHeight();
        // Example: down height 1000 and counter 940 check 940 through 950; at 951 the gap is 49
        // and the loop ends. A null down height skips the loop but the counter is still saved.
        while (downBlock != null && (downBlock - counter >= 50)) {
            log.info("lastBlock"+redisService.lastBlockHeight() + "已检测到区块" + counter);
            boolean flag = redisService.checkBlockSuccess(counter + "");
            if (!flag) {
                log.info("lastBlock"+redisService.lastBlockHeight() + "异常区块补漏" + counter);
                redisService.pushBlockException(counter);
                redisService.pushReceiptException(counter);
                redisService.redisCounterSave(counter + "");
                Thread.sleep(1000);
                break;
            }
            count++;
            // Caps a run at 10000 advanced heights; the height that trips the cap was checked but
            // is not advanced, so it is checked again next run.
            if (count > 10000) {
                break;
            }

            // Once the counter passes 5000, each step calls the reset methods for the heights 3000
            // and 5000 below it.
            if (counter > 5000){
                redisService.resetBlockSuccess((counter - 3000) + "");
                redisService.resetReceiptSuccess((counter - 5000) + "");
            }
            redisService.deleteBlockReward(counter.toString());
            counter++;

        }
        redisService.redisCounterSave(counter + "");
    }
}
