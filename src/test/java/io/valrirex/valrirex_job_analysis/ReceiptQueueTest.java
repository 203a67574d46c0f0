/*
 * Drives receipt handling end to end. Blocks and block results from the node are published to the
 * block and receipt queues. Assertions then poll MongoDB and Redis until TransactionInfo rows,
 * InternalTransaction rows, block fees and contracts appear. The helpers wait for a transaction's
 * expected row count and for its internal:, tx: and receipt: Redis keys to clear before reading
 * its internal rows by receiver. Other tests cover the Redis lock on an address, acknowledging a
 * message with no height, exception records for receipts that arrive before their block, and
 * finishing a transaction by calling the parser methods directly.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.rabbitmq.client.Channel;

import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;
import io.valrirex.valrirex_job_analysis.RabbitMq.ReceiptCustomerQueue;
import io.valrirex.valrirex_job_analysis.domain.dto.ReceiptDto;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockFeeRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.ReceiptMessageService;
import io.valrirex.valrirex_job_analysis.utils.HttpClient;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Block results published to valrirex_receipt_queue, and transactions finished once their
 * block, receipt and internal data are all there.
 */
public class ReceiptQueueTest extends ProgramTest {

    /**
     * Receivers of the fee shares asserted below.
     */
    static final String R_FUND = "devtestNqJiVZXJCtTXmQE4g1bGLneJPXHv1zjQE";
    static final String BB_FUND = "devtestN38yZ91vCyEZXAgaPNZjwXfFpLhAtLbit";
    static final String BT_FUND = "devtestAKCsUib9jmvmsr3DCVegRqTJDEsVRprXG";

    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Autowired
    BlockFeeRepository blockFeeRepository;

    @Autowired
    ContractRepository contractRepository;

    @Autowired
    BalanceAddressRepository balanceAddressRepository;

    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;

    @Autowired
    ContractService contractService;

    @Autowired
    ReceiptMessageService receiptMessageService;

    @Autowired
    ReceiptCustomerQueue receiptCustomerQueue;

    /** The stored rows of a transaction, once there are as many as expected. */
    List<TransactionInfo> stored(long height, String txId, int rows) throws Exception {
        // The list is returned only at exactly the expected count; any other count keeps polling
        // and ends in null on timeout.
        return await(() -> {
            List<TransactionInfo> found = transactionInfoRepository.findByBlockHeight(height);
            // The height query is narrowed in memory to the one transaction.
            found.removeIf(row -> !txId.equals(row.getTxId()));
            return found.size() == rows ? found : null;
        });
    }

    /** Internal rows of a transaction by receiver, once the Redis entries are gone. */
    Map<String, InternalTransaction> internals(String txId) throws Exception {
        // All three Redis keys gone means the transaction's pending parts were consumed and its
        // internal rows written.
        await(() -> redisService.transferGain("internal:" + txId) == null && redisService.transferGain("tx:" + txId) == null
                && redisService.transferGain("receipt:" + txId) == null);
        Map<String, InternalTransaction> byReceiver = new HashMap<>();
        for (InternalTransaction internal : internalTransactionRepository.findByParentTxHash(txId)) {
            // put returns the earlier row for a repeated receiver, so a duplicate fails here
            // instead of being hidden by the map.
            assertNull("one row per receiver", byReceiver.put(internal.getToAddress(), internal));
        }
        return byReceiver;
    }

    static void assertValue(String expected, BigDecimal actual) {
        // compareTo ignores scale, so "1.5" matches 1.50.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void aV1TransactionGetsItsReceiptAndTransferTags() throws Exception {
        // The block is stored first, so the receipt finds its transaction waiting.
        take(1);
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 1);
        String txId = txId(1, 0);
        TransactionInfo row = stored(1, txId, 1).get(0);
        assertEquals(Integer.valueOf(1), row.getStatus());
        assertValue("500", row.getGasUsed());
        assertValue("1250000", row.getFee());

        Map<String, InternalTransaction> internals = internals(txId);
        assertEquals(2, internals.size());
        assertValue("1.5", internals.get(BOB).getValue());
        assertEquals(ALICE, internals.get(BOB).getFromAddress());
        assertEquals("DTC", internals.get(BOB).getCoinCode());
        assertNull(internals.get(BOB).getType());
        assertValue("0.0005", internals.get(R_FUND).getValue());
        assertEquals("fee", internals.get(R_FUND).getType());

        // The block fee 0.00125 is the row fee 1250000 divided by 10^9, and R_FUND's 0.0005 is 0.4
        // of it, matching the r-fund genesis share.
        assertTrue(await(() -> "0.00125".equals(blockFeeRepository.findByBlockHeight(1L).getFee())));
    }

    @Test
    public void aV2TransactionGetsOneRowPerCallWithItsLinesFeeAndOuterData() throws Exception {
        take(2);
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 2);
        String txId = txId(2, 0);
        List<TransactionInfo> rows = stored(2, txId, 2);
        TransactionInfo transfer = rows.get(0).getLine() == 0 ? rows.get(0) : rows.get(1);
        TransactionInfo setGasPrice = rows.get(0).getLine() == 0 ? rows.get(1) : rows.get(0);
        // Each call row has its own fee: 1500000 plus 1000000 gives 0.0025 after division by 10^9,
        // so R_FUND's 0.001 is 0.4 and BT_FUND's 0.0005 is 0.2 of it.
        assertValue("1500000", transfer.getFee());
        assertNull(transfer.getOuterData());
        assertValue("1000000", setGasPrice.getFee());
        JSONArray outer = JSONArray.parseArray(setGasPrice.getOuterData());
        assertEquals(1, outer.size());
        assertEquals("std::setGasPrice", outer.getJSONObject(0).getString("name"));
        assertEquals("DTC", outer.getJSONObject(0).getString("coinCode"));
        // outerData keeps the call's name and coin code but no key field.
        assertFalse(outer.getJSONObject(0).containsKey("key"));

        Map<String, InternalTransaction> internals = internals(txId);
        // the line-0 transfer is the call itself and gets no row of its own
        assertEquals(2, internals.size());
        assertEquals("transferFee", internals.get(R_FUND).getMethodDesc());
        assertEquals("fee", internals.get(R_FUND).getType());
        assertValue("0.001", internals.get(R_FUND).getValue());
        assertValue("0.0005", internals.get(BT_FUND).getValue());
        assertEquals("/1/1/std::transfer", internals.get(BT_FUND).getKey());
    }

    @Test
    public void tagsCreateTheContractSetItsSupplyAndOwnerAndTheFeeIsSplitByTheGenesisShares() throws Exception {
        // the receipts come before their block: the newToken tag creates the contract
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 3);
        // The tag creates the contract in the repository and in the service cache before block 3
        // is stored.
        Contract fromTag = await(() -> contractRepository.findByAddress(NEW_TOKEN));
        assertEquals(ALICE, fromTag.getOwner());
        assertEquals("NTK", contractService.findByAddress(NEW_TOKEN).getSymbol());

        take(3);
        String newTokenTx = txId(3, 0);
        assertEquals(Integer.valueOf(1), stored(3, newTokenTx, 1).get(0).getStatus());
        Map<String, InternalTransaction> split = internals(newTokenTx);
        // The fee splits 0.002 + 0.001 + 0.001 + 0.001 = 0.005, that is 0.4, 0.2, 0.2 and 0.2 of
        // it.
        assertValue("0.002", split.get(R_FUND).getValue());
        assertValue("0.001", split.get(BB_FUND).getValue());
        assertValue("0.001", split.get(BT_FUND).getValue());
        // the validateAddress share goes to the block's reward address
        assertValue("0.001", split.get(NODE1).getValue());
        assertEquals("fee", split.get(NODE1).getType());

        take(4);
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 4);
        // The third transaction of height 4 failed: it is stored with status 0 and produces no
        // internal rows.
        String failedTx = txId(4, 2);
        TransactionInfo failed = stored(4, failedTx, 1).get(0);
        assertEquals(Integer.valueOf(0), failed.getStatus());
        assertTrue(internals(failedTx).isEmpty());
        assertTrue(await(() -> "0.00375".equals(blockFeeRepository.findByBlockHeight(4L).getFee())));

        Contract contract = contractRepository.findByAddress(NEW_TOKEN);
        // After block 4's tags the supply is 1.5e15 and the owner is BOB, in both the repository
        // and the cache; BOB holds the whole supply and ALICE holds none.
        assertEquals(new BigInteger("1500000000000000"), contract.getInitSupply());
        assertEquals(BOB, contract.getOwner());
        assertEquals(BOB, contractService.findByAddress(NEW_TOKEN).getOwner());
        assertEquals(new BigInteger("1500000000000000"), contractService.findByAddress(NEW_TOKEN).getInitSupply());
        assertEquals(Double.valueOf(0), balanceAddressRepository.findByAddressAndTokenAddress(ALICE, NEW_TOKEN).getBalanace());
        assertEquals(Double.valueOf(1.5e15), balanceAddressRepository.findByAddressAndTokenAddress(BOB, NEW_TOKEN).getBalanace());
    }

    @Test
    public void ofWorkersLockingOneContractAddressAtOnceOnlyOneGetsTheLock() throws Exception {
        // lockTxHash answers true when the address is already held, so a false answer means that
        // worker took the lock; the latch releases all eight together.
        ExecutorService workers = Executors.newFixedThreadPool(8);
        try {
            for (int round = 0; round < 20; round++) {
                // A fresh address each round keeps one round's lock from affecting the next, and
                // ulock releases it anyway.
                String address = NEW_TOKEN + round;
                CountDownLatch start = new CountDownLatch(1);
                List<Future<Boolean>> lockedElsewhere = new ArrayList<>();
                for (int worker = 0; worker < 8; worker++) {
                    lockedElsewhere.add(workers.submit(() -> {
                        start.await();
                        return redisService.lockTxHash(address);
                    }));
                }
                start.countDown();
                int holders = 0;
                for (Future<Boolean> locked : lockedElsewhere) {
                    holders += locked.get() ? 0 : 1;
                }
                assertEquals(1, holders);
                redisService.ulock(address);
            }
        } finally {
            workers.shutdownNow();
        }
    }

    @Test
    public void aMessageWithNoHeightIsAckedAndDropped() throws Exception {
        Channel channel = Mockito.mock(Channel.class);
        MessageProperties properties = new MessageProperties();
        properties.setDeliveryTag(7L);
        // The message starts with the separator, so its height is empty; the consumer must still
        // ack delivery tag 7, singly, so the message is not redelivered.
        receiptCustomerQueue.receiptQueue("@@&&@@" + HttpClient.request(NODE + "/block_results?height=1", "GET"), channel,
                new Message(new byte[0], properties));
        Mockito.verify(channel).basicAck(7L, false);
    }

    @Test
    public void failedReceiptsAreRecordedAndTheTransferScheduleFinishesATransaction() throws Exception {
        // Receipts with no stored block are recorded as a TYPE_TWO exception and their height is
        // added to the receipt exception set.
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 7);
        assertEquals(ExceptionBlockRecord.TYPE_TWO, await(() -> exceptionBlockRecordRepository.findByBlockHeight(7L)).getType());
        assertNotNull(stringRedisTemplate.opsForZSet().score(valriRexConfigure.getRedisExceptionPushReceipt(), "7"));

        // the block comes, and then its receipt and internal data, with no listener call after them
        take(7);
        String txId = txId(7, 0);
        // Once block 7 is stored its transaction is listed as pending until its receipt and
        // internal data are in.
        assertTrue(redisService.gainAllTxId().contains(txId));
        // The receipt is built by hand and passed straight to both parser methods, so no listener
        // call follows it.
        ReceiptDto receipt = new ReceiptDto();
        receipt.setHeight(7L);
        receipt.setTxId(txId);
        receipt.setStatus(1);
        receipt.setFee(new BigDecimal(1250000));
        receipt.setGas_used(new BigDecimal(500));
        receipt.setGas_limit(new BigDecimal(25000));
        receiptMessageService.txTransferParser(receipt);
        receiptMessageService.preparInternalTransaction(receipt);
        assertEquals(Integer.valueOf(1), stored(7, txId, 1).get(0).getStatus());
        assertEquals(4, internals(txId).size());
        // Finishing the transaction takes it off the pending list.
        assertFalse(redisService.gainAllTxId().contains(txId));
    }
}
