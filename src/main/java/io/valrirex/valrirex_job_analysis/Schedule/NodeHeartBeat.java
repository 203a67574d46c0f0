/*
 * Every ten seconds after the previous run ends, asks NodeService for a node URL and logs it,
 * logging any exception instead of rethrowing.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.service.NodeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class NodeHeartBeat {

    private static final Logger log = LoggerFactory.getLogger(NodeHeartBeat.class);


    @Autowired
    private NodeService nodeService;


/**
 * 验证节点时候可用定时任务
 **/
    @Scheduled(fixedDelay = 1000 * 10)
    public void heartbeat() {
        // If getUrl throws, the error log still shows this initial value because the assignment
        // never happened.
        String baseUrl = "";
        try {
            log.info("心跳，切换节点");
            baseUrl =  nodeService.getUrl();
            log.info("心跳，切换节点{}", baseUrl);
        } catch (Exception e) {
            log.error("节点"+baseUrl+"访问异常，切换到其他节点：", e);
        }
    }
}
