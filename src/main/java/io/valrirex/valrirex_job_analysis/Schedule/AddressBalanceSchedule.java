/*
 * Moves address balances from Redis into the BalanceAddress repository and repairs missing
 * records. addressBalance takes up to 1000 random keys from the Redis balance set, reads each
 * cached balance and saves it. A failing key goes back into the set, and CommonService is asked
 * for a fresh balance. repairAddress runs every ten minutes unless more than 600 keys are pending.
 * It walks all tracked address keys: pairs that already have a stored record are dropped, and
 * pairs with no record but a contract that has a symbol get a balance request.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.service.ChainURLMessageService;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Component
public class AddressBalanceSchedule {

  private static final Logger log = LoggerFactory.getLogger(AddressBalanceSchedule.class);

  @Autowired
  RedisService redisService;

  @Autowired
  ChainURLMessageService chainURLMessageService;

  @Autowired
  BalanceAddressRepository balanceAddressRepository;

  @Autowired
  CommonService commonService;

  @Autowired
  ContractService contractService;

  @Autowired
  ValriRexConfigure valriRexConfigure;


  public void addressBalance() {
    Set<String> srcSet = redisService.sRandomBalance(1000L);
    log.info("余额更新缓存3 start:{}", srcSet == null ? 0 : srcSet.size());
    Iterator<String> it = srcSet.iterator();
    while (it.hasNext()) {
      String key = it.next();
      // Purely numeric members are not token_address keys and are skipped.
      if (StringValueUtil.isNumber(key)) {
        continue;
      }
      // key format: <token>_<address>
      String[] array = key.split("_");
      try {
        String address = array[1];
        String token  = array[0];
        log.info("余额更新缓存3：{},时间：{}", address + "-" + token, System.currentTimeMillis());
        // The key leaves the set before the read; the catch puts it back if reading or saving
        // fails.
        redisService.deleteBalanaceSet(key);
        Double balance = redisService.gainAddressBalance(key);
        log.info("更新账户余额，地址：{}，合约：{}", address, token);
        addressBalanceSave(address, array[0], balance);
      } catch (Exception e) {
        log.error("保存账户余额失败", e);
        redisService.balanceSetSave(key);
        commonService.accountBalance(array[1], array[0]);
      }
    }
  }


  /**
   * Upserts the record. When both the new and stored balance are non-null and equal, nothing is
   * written; a null on either side always saves, so a null balance can overwrite a stored one.
   */
  public void addressBalanceSave(String address, String token, Double balance) {
    BalanceAddress balanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(address, token);
    if (ObjectUtils.isEmpty(balanceAddress)) {
      balanceAddress = new BalanceAddress();
    } else if (!(balance == null || balanceAddress.getBalanace() == null)) {
      if (balance.doubleValue() == balanceAddress.getBalanace().doubleValue()) {
        return;
      }
    }
    balanceAddress.setAddress(address);
    balanceAddress.setBalanace(balance);
    balanceAddress.setTokenAddress(token);
    // Unlike the queue consumer, this resets the creation time on every save, updates included.
    balanceAddress.setRecordCreateTime(new Date());
    balanceAddressRepository.save(balanceAddress);
  }

  @Scheduled(fixedDelay = 600000)
  public void repairAddress() {
    // Skips the whole repair pass while the balance set holds more than 600 pending keys; with 601
    // pending, this cycle does nothing.
    if (redisService.gainBalanceSeTSize() > 600) {
      return;
    }
    log.info("校验账户余额！");
    Set<String> srcSet = redisService.gainAllAddress();
    Iterator<String> it = srcSet.iterator();
    while (it.hasNext()) {
      String key = it.next();
      // key format: <address>_<token>
      String[] array = key.split("_");
      String address = array[0];
      String token = array[1];
      Contract contract = contractService.findByName(token);
      // Pairs whose token has no contract record or no symbol stay in the address set and are
      // tried again next pass.
      if (ObjectUtils.isEmpty(contract) || StringUtils.isEmpty(contract.getSymbol())) {
        continue;
      }
      try {
        BalanceAddress balanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(address, token);
        if (ObjectUtils.isEmpty(balanceAddress)) {
          // With no stored record yet, CommonService is asked for the balance, and the key stays
          // in the address set until a later pass finds the record.
          commonService.accountBalance(address, token);
          continue;
        }
        // The pair has a stored record, so it leaves the address set and is not checked again.
        redisService.removeAddress(key);
      } catch (Exception e) {
        log.error("修复账户余额账户余额失败", e);
        // The balance set keeps its keys token first.
        redisService.balanceSetSave(token + "_" + address);
      }
    }
  }

}
