/*
 * Every ten seconds, reads one page of 1000 BalanceAddress rows, newest _id first. For each
 * address it asks CommonService to refresh the balance of every token the chain service lists for
 * it. The static pageNumber carries the position between runs. It advances after a full page and
 * goes back to 0 after a short or empty one, so the whole collection is swept in a loop.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.service.ChainURLMessageService;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.RedisService;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

@Component
public class BalanceUpdateSchedule {

  private static final Logger log = LoggerFactory.getLogger(BalanceUpdateSchedule.class);

  @Autowired
  BalanceAddressRepository balanceAddressRepository;

  @Autowired
  private MongoTemplate mongoTemplate;

  @Autowired
  CommonService commonService;

  @Autowired
  RedisService redisService;

  @Autowired
  private ChainURLMessageService chainURLMessageService;

  /**
   * Static, so the page position survives between scheduled runs and is shared by all instances.
   */
  public static int pageNumber = 0;
  public int pageSize = 1000;

  @Scheduled(fixedDelay = 10000)
  public void balanceUpdate() {
    BasicDBObject fileDBObject = new BasicDBObject();
    // The projection keeps only address and tokenAddress and drops _id, so loaded entities carry
    // just those two fields.
    fileDBObject.put("address", 1);
    fileDBObject.put("tokenAddress", 1);
    fileDBObject.put("_id", 0);
    Query query = new BasicQuery(new BasicDBObject().toJson(), fileDBObject.toJson())
            .with(new Sort(new Sort.Order(Sort.Direction.DESC, "_id")))
            .skip(pageNumber * pageSize)
            .limit(pageSize);
    log.info("余额轮询更新:{}", pageNumber);
    List<BalanceAddress> balanceAddresses = mongoTemplate.find(query, BalanceAddress.class);
    if (!CollectionUtils.isEmpty(balanceAddresses)) {
      Set<String> addressSet = new HashSet<>();
      for(BalanceAddress balanceAddress : balanceAddresses) {
        // An address can have one row per token. Within a page each address is refreshed once,
        // though it can come up again on another page.
        if (addressSet.contains(balanceAddress.getAddress())) {
          continue;
        }
        List<String> tokenAddressList = null;
        try {
          tokenAddressList = chainURLMessageService.gainTokenContractForAddressMessage(balanceAddress.getAddress());
        } catch(Exception e) {
          log.error("更新账户余额异常" + JSONObject.toJSONString(balanceAddress));
        }
        if (!CollectionUtils.isEmpty(tokenAddressList)) {
          for (String token : tokenAddressList) {
            commonService.updateAddressBalance(balanceAddress.getAddress(), token);
          }
        } else {
          commonService.updateAddressBalance(balanceAddress.getAddress(), balanceAddress.getTokenAddress());
        }
        addressSet.add(balanceAddress.getAddress());
      }
      // A page of 999 rows counts as the last one and restarts the sweep. Exactly 1000 rows
      // advances the page, and the next run may then read an empty page and reset.
      if (balanceAddresses.size() < pageSize) {
        pageNumber = 0;
      } else {
        pageNumber++;
      }
    } else {
      pageNumber = 0;
    }
  }

}
