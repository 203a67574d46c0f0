/*
 * Consumes block receipt messages and passes each new, error-free receipt to
 * ReceiptMessageService.analyUpgradeReceipt. Like the block listener, it waits for the init
 * switch, acknowledges first, splits height from receipt data, and drops empty or error-carrying
 * payloads. The Redis task entry for the height is cleared before processing and again in finally.
 * receiptRepeat stops heights that are already finished or repeated from being processed twice.
 */
package io.valrirex.valrirex_job_analysis.RabbitMq;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;

import io.valrirex.valrirex_job_analysis.component.Redis;
import io.valrirex.valrirex_job_analysis.service.FunctionService;
import io.valrirex.valrirex_job_analysis.service.ReceiptMessageService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class ReceiptCustomerQueue {

  private static final Logger log = LoggerFactory.getLogger(ReceiptCustomerQueue.class);

  @Autowired
  RedisService redisService;
  @Autowired
  AmqpTemplate amqpTemplate;

  @Autowired
  ReceiptMessageService receiptMessageService;

  @Autowired
  FunctionService functionService;

  @Autowired
  Redis redis;


  @RabbitListener(queues = "valrirex_receipt_queue")
  public void receiptQueue(String msg, Channel channel, Message message) throws Exception {
    boolean initSwitch;
    while (true) {
      initSwitch = functionService.getInitSwitch();
      if (initSwitch) {
        break;
      }
      Thread.sleep(20);
    }
    String block = null;
    String receipt = null;
    try {
      // Acknowledged up front, so exceptions are only logged and the message is not redelivered.
      channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
      // message format: <block height>@@&&@@<receipt data>
      String[] blockMessage = msg.split("@@&&@@");
      block = blockMessage[0];
      receipt = blockMessage[1];
      log.info("解析区块收据:{}", block);
      if (ObjectUtils.isEmpty(block)
              || ObjectUtils.isEmpty(receipt)
              || !ObjectUtils.isEmpty(JSONObject.parseObject(receipt).getString("error"))) {
        log.error("区块收据异常，丢弃" + block);
        // Returning here still runs finally, so a numeric height's task entry is cleared even for
        // a dropped receipt.
        return;
      }
      // The entry is cleared before analysis, not after. A non-numeric height throws here, and the
      // catch logs it.
      redisService.deleteTaskReceiptQueue(Long.parseLong(block));
      if (!receiptRepeat(block)) {
        receiptMessageService.analyUpgradeReceipt(block, receipt);
      }
    } catch (Exception e) {
      log.error("解析收据数据：" + block + "异常", e);
    } finally {
      // A height that is not a number has no task entry to clear.
      if (StringValueUtil.isNumber(block)) {
        redisService.deleteTaskReceiptQueue(Long.parseLong(block));
      }
    }
  }


  /**
   * True if Redis marks the height as done or checkRepeatReceipt reports it. There is no
   * empty-height check here because the caller has already dropped empty heights.
   */
  public boolean receiptRepeat(String block) throws Exception {
    if (redisService.checkReceiptSuccess(block)) {
      return true;
    } else if (redisService.checkRepeatReceipt(block)) {
      return true;
    }
    return false;
  }
}
