/*
 * Drains a Redis-held set of pending contracts by asking MethodService to build call methods for
 * each one, running one second after the previous run ends. A contract leaves the set only when a
 * non-empty method list comes back, so contracts that yield nothing or throw stay in the set and
 * are retried on every later run.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.domain.entity.Method;
import io.valrirex.valrirex_job_analysis.service.MethodService;
import io.valrirex.valrirex_job_analysis.service.RedisService;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class ContractAddressSchedule {

    private static final Logger log = LoggerFactory.getLogger(ContractAddressSchedule.class);


    @Autowired
    private RedisService redisService;

    @Autowired
    private MethodService methodService;


    /**
     * 分析合约生成合约调用方法
     */
    @Scheduled(fixedDelay = 1000)
    public void getContractAddress() {
        long t = System.currentTimeMillis();
        log.info("合约查询方法开始{}", t);
        Set<String> contractSet = redisService.getContractMethod();
        // ObjectUtils.isEmpty is true for both a null and an empty set, so either ends the run
        // after logging zero.
        if (ObjectUtils.isEmpty(contractSet)) {
            log.info("合约查询方法数量{}", 0);
            return;
        }
        log.info("合约查询方法数量{}", contractSet.size());
        Iterator<String> iterator = contractSet.iterator();
        while (iterator.hasNext()) {
            String contract = iterator.next();
            try {
                List<Method> methodList = methodService.createMethodByContract(contract);
                if (!ObjectUtils.isEmpty(methodList)) {
                    redisService.removeContractMethod(contract);
                }
            } catch (Exception e) {
                // Only the contract is logged, not the exception, and the loop moves on to the
                // next contract.
                log.info("通过合约{}查询方法信息失败", contract);
            }
        }
        // Elapsed milliseconds divided by 1000 in long arithmetic, so the figure is truncated
        // whole seconds: 1999 ms logs 1.
        log.info("合约查询方法结束{}", (System.currentTimeMillis() - t) / 1000);
    }
}
