package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.domain.dto.NodeInfoDto;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class NodeService{

    private static final Logger log = LoggerFactory.getLogger(NodeService.class);

    @Autowired
    ValriRexConfigure valriRexConfigure;

    @Autowired
    private ChainURLMessageService chainURLMessageService;


    private Map<String, NodeInfoDto> nodes = new HashMap<>();

    /**
     * 2 * 60 * 1000 = 120000 ms, the two-minute stall limit used by checkUrl.
     */
    private static Integer TIMEOUT = 2 * 60 * 1000;

    public static String baseUrl;

    public static String chainId;

    public String getUrl(){
        // Stored in a static field, so every instance sees the last URL picked.
        baseUrl = changeUrl();
        return baseUrl;
    }

    /**
     * 试图获得可用的节点链接
     * @return
     */
    public String changeUrl(){
        String[] urls = valriRexConfigure.getBcbchainUrls().split(",");
        String url = "";
        while (true){
            // r picks any configured URL, and empty entries are skipped. The call does not return
            // until some URL passes checkUrl, and it waits 5 s after each failed check. An
            // interrupt during that wait ends the call with an empty URL and keeps the interrupt.
            int r = (int) (Math.random()*urls.length);
            if(r>=0 && r<urls.length && !StringUtils.isEmpty(urls[r])){
                if(checkUrl(urls[r])){
                    url = urls[r];
                    break;
                }else {
                    try {
                        Thread.sleep(5000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }
        return url;
    }

    /**
     * 入参 url 校验url 是否可以正常使用（是否已经两分钟未产生新块）
     * @param url
     * @return
     */
    private Boolean checkUrl(String url){
        try {
            String ret = chainURLMessageService.chainStatus(url);
            JSONObject obj = JSONObject.parseObject(ret);
            Long num = obj.getJSONObject("result").getJSONObject("sync_info").getLong("latest_block_height");
            // A URL seen for the first time always passes, and its height and time are recorded.
            if(!nodes.containsKey(url)){
                nodes.put(url,new NodeInfoDto(url,num,System.currentTimeMillis()));
                return true;
            }
            NodeInfoDto nodeInfoDto = nodes.get(url);
            // A height no higher than the recorded one fails only once two minutes have passed
            // since the recorded time. Only a height increase resets that time, so the limit
            // counts from the last height increase.
            if(num.compareTo(nodeInfoDto.getLastBlockHeight()) <= 0){
                long last = nodeInfoDto.getLastTime();
                long now = System.currentTimeMillis();
                if((now-last)>= TIMEOUT){
                    log.info("节点："+url+" 超过两分钟未产生新块，切换新节点");
                    return false;
                }
                nodeInfoDto.setLastBlockHeight(num);
                nodes.put(url,nodeInfoDto);
                return true;
            }else {
                nodeInfoDto.setLastTime(System.currentTimeMillis());
                nodeInfoDto.setLastBlockHeight(num);
                nodes.put(url,nodeInfoDto);
                return true;
            }
        }catch (Exception e){
            // Any failure counts as unusable, including a reply without
            // result.sync_info.latest_block_height.
            log.error("访问节点状态失败："+url,e);
            return false;
        }

    }
}
