/*
 * Consumes balance messages from two RabbitMQ queues and writes each address/token balance into
 * the BalanceAddress repository. Both listeners wait for FunctionService's init switch, parse the
 * JSON message, and turn any balance other than "0" into a decimal string. They then pass it to
 * updateAddressBalance and acknowledge. updateAddressBalance creates or updates the record only
 * when the value differs, and on any failure asks CommonService.updateAddressBalance to refresh
 * that pair instead.
 */
package io.valrirex.valrirex_job_analysis.RabbitMq;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;

import io.valrirex.valrirex_job_analysis.domain.entity.BalanceAddress;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.FunctionService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.TransferUtil;

import java.math.BigDecimal;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class AddressCustomerQueue {

  private static final Logger log = LoggerFactory.getLogger(AddressCustomerQueue.class);

  @Autowired
  CommonService commonService;

  @Autowired
  FunctionService functionService;

  @Autowired
  RedisService redisService;

  @Autowired
  BalanceAddressRepository balanceAddressRepository;

  @RabbitListener(queues = "valrirex_balance_queue")
  public void balanceCustomer(String msg, Channel channel, Message message) throws Exception {
    // Polls every 20 ms until the init switch is on; the listener thread holds the unacknowledged
    // message for the whole wait.
    boolean initSwitch;
    while (true) {
      initSwitch = functionService.getInitSwitch();
      if (initSwitch) {
        break;
      }
      Thread.sleep(20);
    }
    JSONObject balanceMsg = JSONObject.parseObject(msg);
    // A raw "0" is used as is. Any other value goes to TransferUtil.decodeString, whose output is
    // JSON with a "balance" field that changeCongToBCB then converts.
    String balance = "0";
    if (!balance.equals(balanceMsg.getString("balance"))) {
      balance = TransferUtil.changeCongToBCB(
              JSONObject.parseObject(TransferUtil.decodeString(
                      balanceMsg.getString("balance"))).getString("balance"));
    }
    String address = balanceMsg.getString("address");
    String tokenAddress = balanceMsg.getString("token");
    log.info("余额更新缓存2：{},时间：{}", address + "-" + tokenAddress, System.currentTimeMillis());
    updateAddressBalance(tokenAddress, address, balance);
    // Acknowledged only after updateAddressBalance returns; that method catches its own errors, so
    // only an exception thrown earlier in this listener skips the ack.
    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
  }

  @RabbitListener(queues = "valrirex_balance_address_queue")
  public void updateBalance(String msg, Channel channel, Message message) throws Exception {
    boolean initSwitch;
    // Same wait as balanceCustomer: no work until the init switch is on.
    while (true) {
      initSwitch = functionService.getInitSwitch();
      if (initSwitch) {
        break;
      }
      Thread.sleep(20);
    }
    JSONObject balanceMsg = JSONObject.parseObject(msg);
    String balance = "0";
    if (!balance.equals(balanceMsg.getString("balance"))) {
      balance = TransferUtil.changeCongToBCB(
              JSONObject.parseObject(TransferUtil.decodeString(
                      balanceMsg.getString("balance"))).getString("balance"));
    }
    String address = balanceMsg.getString("address");
    String tokenAddress = balanceMsg.getString("token");
    updateAddressBalance(tokenAddress, address, balance);
    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
  }

  /**
   * Upserts one (address, token) balance. The balance must parse as a number, since both
   * BigDecimal and Double.parseDouble read it.
   */
  public void updateAddressBalance(String tokenAddress, String address, String balance) {
    try {
      BalanceAddress balanceAddress = balanceAddressRepository.findByAddressAndTokenAddress(address, tokenAddress);
      // A new record gets its creation time here only; an existing record keeps the time it was
      // created with.
      if (ObjectUtils.isEmpty(balanceAddress)) {
        balanceAddress = new BalanceAddress();
        balanceAddress.setRecordCreateTime(new Date());
      } else {
        BigDecimal bigDecimal = new BigDecimal(balance);
        BigDecimal balanceDecimal = new BigDecimal(balanceAddress.getBalanace());
        // compareTo ignores scale, so a stored 1.5 and an incoming "1.50" count as equal and
        // nothing is saved.
        if (balanceDecimal.compareTo(bigDecimal) == 0) {
          return;
        }
      }
      balanceAddress.setAddress(address);
      balanceAddress.setBalanace(Double.parseDouble(balance));
      balanceAddress.setTokenAddress(tokenAddress);
      balanceAddressRepository.save(balanceAddress);
    } catch (Exception e) {
      commonService.updateAddressBalance(address, tokenAddress);
      log.info("余额保存失败", e);
    }
  }

}
