/*
 * Consumes raw block messages and hands each new, error-free block to BlockMessageService.blockTx.
 * The listener waits for the init switch, acknowledges at once, splits the message into height and
 * data, and drops empty payloads or those whose JSON carries an error. It skips heights that
 * blockRepeat reports as empty, already done or repeated in Redis. Its finally step clears the
 * Redis task entry for a numeric height in every outcome.
 */
package io.valrirex.valrirex_job_analysis.RabbitMq;

import com.alibaba.fastjson.JSONObject;
import com.rabbitmq.client.Channel;

import io.valrirex.valrirex_job_analysis.component.Redis;
import io.valrirex.valrirex_job_analysis.service.BlockMessageService;
import io.valrirex.valrirex_job_analysis.service.CommonService;
import io.valrirex.valrirex_job_analysis.service.FunctionService;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.StringValueUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class BlockCustomerQueue {

  private static final Logger log = LoggerFactory.getLogger(BlockCustomerQueue.class);

  @Autowired
  RedisService redisService;

  @Autowired
  BlockMessageService blockMessageService;

  @Autowired
  CommonService commonService;

  @Autowired
  FunctionService functionService;

  @Autowired
  Redis redis;



  @RabbitListener(queues = "valrirex_block_queue")
  public void blockCustomer(String msg, Channel channel, Message message) throws Exception {
    // Same 20 ms poll on the init switch as the other listeners; nothing is read or acked until it
    // is on.
    boolean initSwitch;
    while (true) {
      initSwitch = functionService.getInitSwitch();
      if (initSwitch) {
        break;
      }
      Thread.sleep(20);
    }
    String block = null;
    String data = null;
    try {
      // Acked before parsing, so a failure below is only logged; the broker does not redeliver
      // this message.
      channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
      // message format: <block height>@@&&@@<block data>
      String[] blockMessage = msg.split("@@&&@@");
      block = blockMessage[0];
      // A message without the separator yields one element, so this throws; the catch then logs it
      // with block holding the whole message.
      data = blockMessage[1];
      log.info("解析区块数据:{}", block);
      if (ObjectUtils.isEmpty(block)
              || ObjectUtils.isEmpty(data)
              || !ObjectUtils.isEmpty(JSONObject.parseObject(data).getString("error"))) {
        log.error("接受交易数据异常，丢弃" + block);
      } else if (!blockRepeat(block)) {
        blockMessageService.blockTx(block, data);
      }
    } catch (Exception e) {
      log.error("解析区块数据：" + block + "异常", e);
    } finally {
      // Clears this height's task entry whether the block was processed, skipped or failed. A
      // height that is not a number has no task entry to clear.
      if (StringValueUtil.isNumber(block)) {
        redisService.deleteTaskBlockQueue(Long.parseLong(block));
      }
    }
    log.info("解析区块数据:{}", block);
  }

  /**
   * Returns true when the block should be skipped: an empty height, a height Redis marks as
   * successful, or one checkRepeatBlock reports. The checks run in that order and stop at the
   * first true.
   */
  public boolean blockRepeat(String block) throws Exception {
    if (ObjectUtils.isEmpty(block)) {
      return true;
    } else if (redisService.checkBlockSuccess(block)) {
      return true;
    } else if (redisService.checkRepeatBlock(block)) {
      return true;
    }
    return false;
  }

}
