/*
 * Integration tests for balance intake and refresh. Messages go onto the balance queues and the
 * tests wait for Mongo rows, or the tests run the schedules directly and inspect the Redis sets
 * those schedules fill. send follows each balance with a uniquely named marker message so the test
 * can tell when processing has caught up. Templates, configuration and the await and take helpers
 * come from the ProgramTest base class.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;
import io.valrirex.valrirex_job_analysis.Schedule.AddressBalanceSchedule;
import io.valrirex.valrirex_job_analysis.Schedule.BalanceUpdateSchedule;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.service.CommonService;

import java.util.Base64;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Balances taken in from the balance queues, and refreshed.
 */
public class BalanceTest extends ProgramTest {

    @Autowired
    BalanceAddressRepository balanceAddressRepository;

    @Autowired
    BalanceUpdateSchedule balanceUpdateSchedule;

    @Autowired
    AddressBalanceSchedule addressBalanceSchedule;

    @Autowired
    CommonService commonService;

    /** Sends a balance as the downloader does (the node's Base64 value) and waits until it is stored. */
    Double send(String queue, String address, String balance) throws Exception {
        // A zero balance goes out as plain "0"; any other is wrapped as {"balance":"..."} and
        // Base64-encoded, so both input forms reach the consumer.
        String value = "0".equals(balance) ? "0"
                : Base64.getEncoder().encodeToString(("{\"balance\":\"" + balance + "\"}").getBytes("UTF-8"));
        JSONObject message = new JSONObject();
        message.put("address", address);
        message.put("token", TOKEN_BASIC);
        message.put("balance", value);
        amqpTemplate.convertAndSend(queue, message.toJSONString());
        // a marker message after it: once the marker is stored, this one was taken in
        JSONObject marker = new JSONObject();
        // nanoTime gives each marker a fresh address, so a row left by an earlier marker cannot
        // satisfy this wait.
        marker.put("address", "marker" + System.nanoTime());
        marker.put("token", TOKEN_BASIC);
        marker.put("balance", "0");
        amqpTemplate.convertAndSend(queue, marker.toJSONString());
        await(() -> balanceAddressRepository.findByAddressAndTokenAddress(marker.getString("address"), TOKEN_BASIC));
        // Counting every row for the address and token checks that repeated sends update one row
        // rather than add another.
        assertEquals(1, balanceAddressRepository.findAll().stream()
                .filter(row -> address.equals(row.getAddress()) && TOKEN_BASIC.equals(row.getTokenAddress())).count());
        return balanceAddressRepository.findByAddressAndTokenAddress(address, TOKEN_BASIC).getBalanace();
    }

    @Test
    public void oneRowPerAddressAndTokenFollowsTheBalanceInCong() throws Exception {
        // The raw balance 2500000000 is stored as 2.5 and 3750000000 as 3.75, so the stored value
        // is the raw amount divided by 10^9.
        assertEquals(Double.valueOf(2.5), send(RabbitConfigure.VALRIREX_ADDRESS_QUEUE, CAROL, "2500000000"));
        assertEquals(Double.valueOf(2.5), send(RabbitConfigure.VALRIREX_BALANCE_ADDRESS_QUEUE, CAROL, "2500000000"));
        assertEquals(Double.valueOf(3.75), send(RabbitConfigure.VALRIREX_BALANCE_ADDRESS_QUEUE, CAROL, "3750000000"));
        // A raw "0" is stored as 0, which covers the branch of send that skips Base64.
        assertEquals(Double.valueOf(0), send(RabbitConfigure.VALRIREX_ADDRESS_QUEUE, CAROL, "0"));
    }

    @Test
    public void theScheduleAsksTheNodeForAnAddressTokensAndQueuesARefreshOfEach() throws Exception {
        // Block 3 creates NEW_TOKEN with a balance row for ALICE, and the wait makes sure that row
        // exists before the schedule runs.
        take(3);
        await(() -> balanceAddressRepository.findByAddressAndTokenAddress(ALICE, NEW_TOKEN));
        // The set is emptied first, so every member found afterwards was added by this
        // balanceUpdate call.
        stringRedisTemplate.delete(valriRexConfigure.getRedisAddressS3());
        balanceUpdateSchedule.balanceUpdate();
        Set<String> queued = stringRedisTemplate.opsForSet().members(valriRexConfigure.getRedisAddressS3());
        // The match is on exact JSON text with keys in address, balance, token order, so any
        // change in key order or spacing breaks it.
        assertTrue(queued.contains("{\"address\":\"" + ALICE + "\",\"balance\":\"null\",\"token\":\"" + TOKEN_BASIC + "\"}"));
        assertTrue(queued.contains("{\"address\":\"" + ALICE + "\",\"balance\":\"null\",\"token\":\"" + NEW_TOKEN + "\"}"));
    }

    @Test
    public void repairRequestsKeysWithNoRowAndDropsKeysWithOne() throws Exception {
        send(RabbitConfigure.VALRIREX_ADDRESS_QUEUE, BOB, "1000000000");
        // BOB's key has a row, ALICE's has none
        commonService.accountBalance(BOB, TOKEN_BASIC);
        commonService.accountBalance(ALICE, TOKEN_BASIC);
        // Cleared so that the requests checked below can only come from repairAddress.
        stringRedisTemplate.delete(valriRexConfigure.getRedisAddress());

        addressBalanceSchedule.repairAddress();
        Set<String> known = redisService.gainAllAddress();
        // A key that has a row is dropped from the known set, while a key without one stays and is
        // requested again.
        assertFalse(known.contains(BOB + "_" + TOKEN_BASIC));
        assertTrue(known.contains(ALICE + "_" + TOKEN_BASIC));
        Set<String> requested = stringRedisTemplate.opsForSet().members(valriRexConfigure.getRedisAddress());
        assertTrue(requested.contains("{\"address\":\"" + ALICE + "\",\"balance\":\"null\",\"token\":\"" + TOKEN_BASIC + "\"}"));
        assertFalse(requested.stream().anyMatch(request -> request.contains(BOB)));
    }
}
