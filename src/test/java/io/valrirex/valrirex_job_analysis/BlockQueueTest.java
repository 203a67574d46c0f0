/*
 * Integration tests for the block consumer. Blocks are fed onto the block queue, and the tests
 * then wait for what the consumer writes to Mongo (block, fee, internal transfers, contracts,
 * failure records) and to Redis (per-transaction rows and the success and failure markers). A
 * queue message is the height, then the separator @@&&@@, then the node's JSON, as the hand-built
 * messages show. Failure paths are driven by swapping the service's repository for a Mockito mock,
 * by an error reply, by a reply that cannot be read, and by a call to an unknown method.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;

import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockFee;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BalanceAddressRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockFeeRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.service.BlockMessageService;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.MethodService;
import io.valrirex.valrirex_job_analysis.utils.HttpClient;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessResourceFailureException;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Blocks published to valrirex_block_queue, with no receipts yet.
 */
public class BlockQueueTest extends ProgramTest {

    @Autowired
    BlockFeeRepository blockFeeRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;

    @Autowired
    ContractRepository contractRepository;

    @Autowired
    BalanceAddressRepository balanceAddressRepository;

    @Autowired
    ContractService contractService;

    @Autowired
    MethodService methodService;

    @Autowired
    BlockMessageService blockMessageService;

    /** The rows kept in Redis for the index-th transaction of a height, by the node's tx_hash. */
    List<TransactionInfo> rows(long height, int index) throws Exception {
        // Rows are looked up under "tx:" plus the node's id and are awaited, because they appear
        // only after the queue message has been consumed.
        String txId = txId(height, index);
        String rows = await(() -> redisService.transferGain("tx:" + txId));
        return JSONArray.parseArray(rows, TransactionInfo.class);
    }

    @Test
    public void aV1TransferBlockGivesItsBlockFeeMiningRewardAndTransaction() throws Exception {
        BlockInfo blockInfo = take(1);
        assertEquals("devtest", blockInfo.getChainId());
        assertEquals(NODE1, blockInfo.getRewardAddr());
        assertEquals(Integer.valueOf(1), blockInfo.getTxCount());
        // "0x" plus 64 hex digits gives a length of 66, which is a 32-byte hash.
        assertTrue(blockInfo.getHash().startsWith("0x") && blockInfo.getHash().length() == 66);

        BlockFee blockFee = await(() -> blockFeeRepository.findByBlockHeight(1L));
        // The block fee keeps lastMining as the text "2.5", while the internal transfer below
        // holds the same amount as a BigDecimal.
        assertEquals("2.5", blockFee.getLastMining());
        assertEquals(Long.valueOf(1), blockFee.getTotalTxHash());

        // The mining reward is an internal transaction whose parent is the block hash itself, sent
        // from the fixed source BCBmine to the reward address.
        InternalTransaction mining = await(() -> internalTransactionRepository.findByParentTxHashAndToAddress(blockInfo.getHash(), NODE1));
        assertEquals("lastMining", mining.getMethodDesc());
        assertEquals("BCBmine", mining.getFromAddress());
        // compareTo is used because BigDecimal equals also compares scale: 2.5 and 2.50 are not
        // equal, but they compare as 0.
        assertEquals(0, new BigDecimal("2.5").compareTo(mining.getValue()));
        assertEquals("DTC", mining.getCoinCode());

        List<TransactionInfo> rows = rows(1, 0);
        assertEquals(1, rows.size());
        TransactionInfo transfer = rows.get(0);
        assertEquals(ALICE, transfer.getFrom());
        assertEquals(BOB, transfer.getTo());
        assertEquals(0, new BigDecimal(1500000000).compareTo(transfer.getAmount()));
        assertEquals("af0228bc", transfer.getMethodId());
        assertEquals(TOKEN_BASIC, transfer.getToContractAddr());
        assertEquals("DTC", transfer.getCoinCode());
        assertEquals("transfer", transfer.getType());
        assertEquals(Integer.valueOf(1), transfer.getIsDomain());
        // The input text gives the prototype, the method id, and each item indexed from 0 in
        // prototype order, with the address as text and the big.Int in decimal.
        assertEquals("Function: Transfer(smc.Address,big.Int)smc.Error\n\nMethodID: af0228bc\n[0]: " + BOB + "\n[1]: 1500000000\n",
                transfer.getInputData());
    }

    @Test
    public void aV2TransactionGivesOneRowPerCall() throws Exception {
        assertEquals(Integer.valueOf(2), take(2).getTxCount());
        List<TransactionInfo> rows = rows(2, 0);
        assertEquals(2, rows.size());
        TransactionInfo transfer = rows.get(0).getLine() == 0 ? rows.get(0) : rows.get(1);
        TransactionInfo setGasPrice = rows.get(0).getLine() == 0 ? rows.get(1) : rows.get(0);
        assertEquals(transfer.getTxId(), setGasPrice.getTxId());
        assertEquals(ALICE, transfer.getFrom());
        assertEquals(CAROL, transfer.getTo());
        assertEquals(0, new BigDecimal(2000000000).compareTo(transfer.getAmount()));
        assertEquals("44d8ca60", transfer.getMethodId());
        assertEquals("transfer", transfer.getType());
        assertEquals("9024dc9b", setGasPrice.getMethodId());
        // A call that is not a transfer gets the type "contract".
        assertEquals("contract", setGasPrice.getType());
        assertEquals(Integer.valueOf(1), setGasPrice.getLine());
        assertTrue(setGasPrice.getInputData().endsWith("[0]: 3000\n"));
    }

    @Test
    public void aV2BlockWithAnEmptyListAndAnEmptyThirdTextIsTakenInWithItsUtcTimeOnAnyServerZone() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Switching the JVM default zone shows that the stored time does not depend on it; the
        // finally block restores the zone for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            BlockInfo blockInfo = take(8);
            assertEquals(Instant.parse("2026-12-01T10:08:00.123Z"), blockInfo.getCreateTime().toInstant());
            InternalTransaction mining = await(() -> internalTransactionRepository.findByParentTxHashAndToAddress(blockInfo.getHash(), NODE1));
            // The age text keeps whole seconds padded with nine zero fraction digits, while
            // createTime above keeps milliseconds.
            assertEquals("2026-12-01T10:08:00.000000000Z", mining.getAge());
        } finally {
            TimeZone.setDefault(zone);
        }
        List<TransactionInfo> rows = rows(8, 0);
        TransactionInfo batch = rows.get(0).getLine() == 0 ? rows.get(0) : rows.get(1);
        TransactionInfo validator = rows.get(0).getLine() == 0 ? rows.get(1) : rows.get(0);
        // An empty list parameter gives an empty to address and an item line "[0]: " with nothing
        // after it.
        assertEquals("", batch.getTo());
        assertTrue(batch.getInputData().endsWith("[0]: \n[1]: 1000\n"));
        assertTrue(validator.getInputData().endsWith("[2]: \n[3]: 10\n"));
    }

    @Test
    public void aBlockWhoseRowCannotBeSavedIsRecordedAsFailed() throws Exception {
        // The service may sit behind a proxy, so the field is set on the target object; set on the
        // proxy, the mock would go unseen.
        Object service = AopTestUtils.getTargetObject(blockMessageService);
        BlockInfoRepository failing = Mockito.mock(BlockInfoRepository.class);
        // Every save throws, as it would with a lost database connection.
        Mockito.when(failing.save(Mockito.any())).thenThrow(new DataAccessResourceFailureException("no connection"));
        ReflectionTestUtils.setField(service, "blockInfoRepository", failing);
        try {
            publish(RabbitConfigure.VALRIREX_BLOCK_QUEUE, 7);
            assertEquals(ExceptionBlockRecord.TYPE_ONE, await(() -> exceptionBlockRecordRepository.findByBlockHeight(7L)).getType());
        } finally {
            // Restored in finally, so later tests save blocks normally even when an assertion
            // fails.
            ReflectionTestUtils.setField(service, "blockInfoRepository", blockInfoRepository);
        }
        // A block that failed to save is not marked successful, and its height joins the block
        // exception set.
        assertFalse(redisService.checkBlockSuccess("7"));
        assertTrue(stringRedisTemplate.opsForSet().isMember(valriRexConfigure.getRedisBlockExceptionToSet(), "7"));
    }

    @Test
    public void newTokenCreatesTheContractAndV1AddSupplyAndSetOwnerGiveInternalTransfers() throws Exception {
        take(3);
        // Both the Mongo row and the contractService result are checked, so a cached copy has to
        // match the stored one.
        Contract stored = await(() -> contractRepository.findByAddress(NEW_TOKEN));
        Contract cached = contractService.findByAddress(NEW_TOKEN);
        for (Contract contract : new Contract[]{stored, cached}) {
            assertEquals("NTK", contract.getSymbol());
            assertEquals(ALICE, contract.getOwner());
            assertEquals(Contract.CONTRACT_TYPE_ZERO, contract.getIsDomain());
        }
        assertEquals(Double.valueOf(1000000), balanceAddressRepository.findByAddressAndTokenAddress(ALICE, NEW_TOKEN).getBalanace());

        take(4);
        // Each transaction of height 4 is found through its Redis rows to get the hash that its
        // internal transfer is filed under.
        String addSupplyTx = rows(4, 0).get(0).getTxId();
        InternalTransaction addSupply = await(() -> internalTransactionRepository.findByParentTxHashAndToAddress(addSupplyTx, ALICE));
        assertEquals("addSupply", addSupply.getMethodDesc());
        // Added supply comes from the fixed source coinBase, while the setOwner transfer below
        // comes from the previous owner.
        assertEquals("coinBase", addSupply.getFromAddress());
        assertEquals(0, new BigDecimal("500000000000000").compareTo(addSupply.getValue()));
        String setOwnerTx = rows(4, 1).get(0).getTxId();
        InternalTransaction setOwner = await(() -> internalTransactionRepository.findByParentTxHashAndToAddress(setOwnerTx, BOB));
        assertEquals("setOwner", setOwner.getMethodDesc());
        assertEquals(ALICE, setOwner.getFromAddress());
        assertEquals(0, new BigDecimal("1000000000000000").compareTo(setOwner.getValue()));
    }

    @Test
    public void aBadBlockIsRecordedAndErrorOrDoneMessagesAreLeft() throws Exception {
        take(1);
        // an error message, and a height already done that now holds a block that cannot be read
        amqpTemplate.convertAndSend(RabbitConfigure.VALRIREX_BLOCK_QUEUE, "9@@&&@@{\"error\":{\"code\":-32603}}");
        // Height 5's node reply is republished under height 1, which is already done, to show that
        // a done height is left as it is.
        String unreadable = HttpClient.request(NODE + "/block?height=5", "GET");
        amqpTemplate.convertAndSend(RabbitConfigure.VALRIREX_BLOCK_QUEUE, "1@@&&@@" + unreadable);
        publish(RabbitConfigure.VALRIREX_BLOCK_QUEUE, 5);

        ExceptionBlockRecord record = await(() -> exceptionBlockRecordRepository.findByBlockHeight(5L));
        assertEquals(ExceptionBlockRecord.TYPE_ONE, record.getType());
        assertEquals(ExceptionBlockRecord.STATUS_DEALING, record.getStatus());
        assertTrue(stringRedisTemplate.opsForSet().isMember(valriRexConfigure.getRedisBlockExceptionToSet(), "5"));
        // The failed height is also a member of the exception push-block sorted set.
        assertNotNull(stringRedisTemplate.opsForZSet().score(valriRexConfigure.getRedisExceptionPushBlock(), "5"));
        assertFalse(redisService.checkBlockSuccess("5"));
        assertNull(blockInfoRepository.findByHeight(5L));

        // Neither the error reply for 9 nor the resent height 1 creates a failure record, and 9 is
        // not marked successful.
        assertNull(exceptionBlockRecordRepository.findByBlockHeight(1L));
        assertNull(exceptionBlockRecordRepository.findByBlockHeight(9L));
        assertFalse(redisService.checkBlockSuccess("9"));
    }

    @Test
    public void aV1CallOfAnUnknownMethodFailsTheBlockAndQueuesItsContractForItsMethods() throws Exception {
        // Height 6 calls a method that is not yet known, so its block fails with type 1.
        publish(RabbitConfigure.VALRIREX_BLOCK_QUEUE, 6);
        assertEquals(ExceptionBlockRecord.TYPE_ONE, await(() -> exceptionBlockRecordRepository.findByBlockHeight(6L)).getType());
        // the contract-method schedule asks the node for the queued contract
        assertEquals("Bet(smc.Address,big.Int)smc.Error", await(() -> methodService.findById("868687cd")).getFunctionName());
        // Once the prototype is stored, the id is absent from what getContractMethod returns.
        assertFalse(redisService.getContractMethod().contains("868687cd"));
    }
}
