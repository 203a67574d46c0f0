/*
 * Keeps method records both in the repository and in a Redis cache. The cache key is the
 * configured method-id prefix plus the method id, and the value is fastjson text. saveMethodInfo
 * merges incoming fields into the repository row, creating the row when none is found, saves it,
 * and then writes that merged row to the cache through save. getMethodInfo reads from the
 * repository and refreshes the cache, while findById reads only the cache. Failures on these paths
 * are logged or swallowed rather than thrown, so callers see null or no effect.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSON;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.component.Redis;
import io.valrirex.valrirex_job_analysis.domain.entity.Method;
import io.valrirex.valrirex_job_analysis.domain.repository.MethodRepository;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class MethodService {

    private static final Logger log = LoggerFactory.getLogger(MethodService.class);

    @Autowired
    private ValriRexConfigure valriRexConfigure;

    @Autowired
    private Redis redis;

    @Autowired
    private MethodRepository methodRepository;

    @Autowired
    private ChainURLMessageService chainURLMessageService;

    public static String REDIS_METHOD_PREFIX = "test:valrirex:methods:";

    public Method findById(String methodId){
        try {
            // Reads only the cache, never the repository, so a method stored only in the
            // repository is not found here.
            String value = redis.get(valriRexConfigure.getRedisMethodId()+methodId);
            return JSON.parseObject(value,Method.class);
        }catch (Exception e){
            log.info("从redis中读取methodId（"+methodId+"）失败："+e.getMessage());
            // Any failure, whether a Redis error or text that fastjson cannot parse as a Method,
            // is logged and turned into null.
            return null;
        }

    }

    public void save(Method method){
        try {
            // A later call for the same method id overwrites the cached text, so the cache holds
            // only the last row written.
            redis.set(valriRexConfigure.getRedisMethodId()+method.getMethodId(),JSON.toJSONString(method));
        }catch (Exception e){

            log.info("保存method到redis失败："+method.toString()+"\n"+e.getMessage());
        }
    }


    /**
     * 保存方法信息
     * @param method
     */
    public void saveMethodInfo(Method method){
        try {
            // A null method or an empty id returns before any repository or cache write.
            if(method == null || StringUtils.isEmpty(method.getMethodId())){
                return;
            }
            Method md = methodRepository.findByMethodId(method.getMethodId());
            if(ObjectUtils.isEmpty(md)){
                md = new Method();
                md.setMethodId(method.getMethodId());
            }
            // These four fields are copied straight from the input with no null check, while the
            // method id of an existing row is left as it is.
            md.setFunctionName(method.getFunctionName());
            md.setDesc(method.getDesc());
            md.setGas(method.getGas());
            md.setRemark(method.getRemark());

            // The repository row is saved first. The cache then receives the same merged row.
            methodRepository.save(md);

            // Caches md rather than the input, so the cache matches the merged row that was saved.
            save(md);
        }catch (Exception e){
            log.error("保存方法id失败",e);
        }
    }

    /**
     * 返回方法
     * @param methodId
     * @return
     */
    public Method getMethodInfo(String methodId){
        Method method = null;
        try {
            if(ObjectUtils.isEmpty(methodId)){
                return method;
            }
            method = methodRepository.findByMethodId(methodId);

            // If the repository yields null, save fails on method.getMethodId() and again when its
            // own log line calls toString. The outer catch swallows that, and null is returned.
            save(method);
        }catch (Exception e){
            // 查询失败时返回已取到的结果
        }
        // Whatever was fetched is returned even when the cache write failed.
        return method;
    }


    public List<Method> createMethodByContract(String contract){
       return chainURLMessageService.saveMethodByContract(contract);
    }

}
