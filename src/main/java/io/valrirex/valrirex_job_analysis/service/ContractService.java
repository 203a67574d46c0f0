/*
 * Caches Contract objects in Redis as fastjson text under the configured contract prefix, with one
 * key per address and one per name, so either lookup finds the same JSON.
 */
package io.valrirex.valrirex_job_analysis.service;

import com.alibaba.fastjson.JSON;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.component.Redis;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContractService {
    private static final Logger log = LoggerFactory.getLogger(ContractService.class);

    @Autowired
    private Redis redis;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private ValriRexConfigure valriRexConfigure;

    public static String REDIS_CONTRACT_PREFIX = "test:valrirex:contracts:";

    /**
     * Any Redis or parse exception is logged and turned into null.
     */
    public Contract findByAddress(String address) {
        try {
            String value = redis.get(valriRexConfigure.getRedisContract() + address);
            return JSON.parseObject(value, Contract.class);
        } catch (Exception e) {
            log.warn("从redis中读取contract（" + address + "）失败：" + e.getMessage());
        }
        return null;
    }

    /**
     * Reads the name key that save writes; name keys share the key space with address keys.
     */
    public Contract findByName(String name) {
        try {
            String value = redis.get(valriRexConfigure.getRedisContract() + name);
            return JSON.parseObject(value, Contract.class);
        } catch (Exception e) {
            log.warn("从redis中读取contract（" + name + "）失败：" + e.getMessage());
        }
        return null;
    }

    public void save(Contract contract) throws Exception {
        try {
            // The two sets are separate calls, so if the name write fails the address key is
            // already stored; the failure is then rethrown with the contract text.
            redis.set((valriRexConfigure.getRedisContract() + contract.getAddress()), JSON.toJSONString(contract));
            redis.set((valriRexConfigure.getRedisContract() + contract.getName()), JSON.toJSONString(contract));
        } catch (Exception e) {
            log.warn("保存method到redis失败：" + contract.toString() + '\n' + e.getMessage());
            throw new Exception("保存method到redis失败：" + contract.toString() + '\n' + e.getMessage());
        }
    }


}
