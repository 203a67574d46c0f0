/*
 * Every ten seconds, fills in the coin code of up to 1000 TransactionInfo rows whose coinCode
 * equals the literal value matched below. Each row's contract is looked up by its to-contract
 * address. When a contract is found, the row takes its symbol, CommonService fills the row's outer
 * data, and the row is saved. The static count picks the page offset between runs.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import com.mongodb.BasicDBObject;

import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.ContractService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Component
public class CoinCodeSchedule {

  private static final Logger log = LoggerFactory.getLogger(CoinCodeSchedule.class);

  @Autowired
  TransactionInfoRepository transactionInfoRepository;

  @Autowired
  InternalTransactionRepository internalTransactionRepository;

  @Autowired
  ContractService contractService;

  @Autowired
  CommonService commonService;

  @Autowired
  private MongoTemplate mongoTemplate;

  /**
   * Page index kept between runs; the query skips count*1000 rows, so count 2 starts at row 2000.
   */
  private static Integer count = 0;

  @Scheduled(fixedDelay=10000)
  public void coinCode() {
    log.info("coinCode pageNumber ：{},start", count);
    BasicDBObject dbObject = new BasicDBObject();
    dbObject.put("coinCode", "...");
    // The empty projection returns whole documents, which matters because the rows are saved back.
    Query query = new BasicQuery(dbObject.toJson(), new BasicDBObject().toJson());
    query.skip(count * 1000).limit(1000);
    List<TransactionInfo> transactionInfoList = mongoTemplate.find(query, TransactionInfo.class);
    if (!CollectionUtils.isEmpty(transactionInfoList)) {
      boolean filled = false;
      for (TransactionInfo transactionInfo : transactionInfoList) {
        try {
          Contract contract = contractService.findByAddress(transactionInfo.getToContractAddr());
          // For a Contract object this is only a null check; a row with no known contract keeps
          // its coin code and stays in the query.
          if (!StringUtils.isEmpty(contract)) {
            transactionInfo.setCoinCode(contract.getSymbol());
            commonService.transactionInfoOuterData(transactionInfo, contract.getSymbol());
            transactionInfoRepository.save(transactionInfo);
            filled = true;
          }
        } catch (Exception e) {
          // A failure on one row is logged by block height and does not stop the rest of the page.
          log.error("构造交易数据单位异常：" + transactionInfo.getBlockHeight());
        }
      }
      // Filled rows leave the query, so a page with any filled row is read again at the same
      // offset. A page with none advances the counter. An empty page starts over at page 0.
      if (!filled) {
        count++;
      }
    } else {
      count = 0;
    }
    log.info("coinCode pageNumber ：{},end", count);
  }
}
