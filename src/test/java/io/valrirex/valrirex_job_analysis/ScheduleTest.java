/*
 * Calls each schedule's method directly on data seeded into Redis and MongoDB and checks the
 * result. ContractAddressSchedule resolves queued contract addresses into methods, and
 * DeficiencySchedule finds heights below the downloaded one that never finished. ExceptionSchedule
 * pushes open exception records again or closes them, and ProcessSuccessBlockSchedule trims the
 * task sets. CoinCodeSchedule fills in coin codes, and InternaleValidateAddressSchedule swaps
 * validateAddress placeholders for the block's reward address. Where a scheduled run may fire at
 * the same time, the call and the check are wrapped in await and repeated until they hold.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;
import io.valrirex.valrirex_job_analysis.Schedule.CoinCodeSchedule;
import io.valrirex.valrirex_job_analysis.Schedule.ContractAddressSchedule;
import io.valrirex.valrirex_job_analysis.Schedule.DeficiencySchedule;
import io.valrirex.valrirex_job_analysis.Schedule.ExceptionSchedule;
import io.valrirex.valrirex_job_analysis.Schedule.InternaleValidateAddressSchedule;
import io.valrirex.valrirex_job_analysis.Schedule.ProcessSuccessBlockSchedule;
import io.valrirex.valrirex_job_analysis.domain.entity.BcbContract;
import io.valrirex.valrirex_job_analysis.domain.entity.ExceptionBlockRecord;
import io.valrirex.valrirex_job_analysis.domain.entity.InternalTransaction;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BcbContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.ExceptionBlockRecordRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.InternalTransactionRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.MethodRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.MethodService;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The schedules that learn contract methods, find and retry missing blocks, and fill in what
 * was unknown.
 */
public class ScheduleTest extends ProgramTest {

    @Autowired
    ContractAddressSchedule contractAddressSchedule;

    @Autowired
    DeficiencySchedule deficiencySchedule;

    @Autowired
    ExceptionSchedule exceptionSchedule;

    @Autowired
    ProcessSuccessBlockSchedule processSuccessBlockSchedule;

    @Autowired
    CoinCodeSchedule coinCodeSchedule;

    @Autowired
    InternaleValidateAddressSchedule internaleValidateAddressSchedule;

    @Autowired
    MethodRepository methodRepository;

    @Autowired
    MethodService methodService;

    @Autowired
    BcbContractRepository bcbContractRepository;

    @Autowired
    ExceptionBlockRecordRepository exceptionBlockRecordRepository;

    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    InternalTransactionRepository internalTransactionRepository;

    static final String DICE = "devtest7UV3Y6ff2pCgqETLbYtJ47BY3RQhWmk3t";

    /**
     * Exception sets are sorted sets with heights as members; any score at all means the height
     * was pushed.
     */
    boolean pushed(String set, long height) {
        return stringRedisTemplate.opsForZSet().score(set, String.valueOf(height)) != null;
    }

    @Test
    public void aQueuedContractGivesItsMethodsAndAnUnknownOneStaysQueued() {
        redisService.addContractMethod(DICE);
        // An address the node does not know stays queued for a later run, while DICE is resolved
        // and leaves the queue.
        redisService.addContractMethod("devtestNoSuchContract");
        contractAddressSchedule.getContractAddress();

        assertEquals("Bet(smc.Address,big.Int)smc.Error", methodRepository.findByMethodId("868687cd").getFunctionName());
        assertEquals("Settle(uint64)smc.Error", methodService.findById("59ff44c6").getFunctionName());
        BcbContract contract = bcbContractRepository.findByAddress(DICE);
        assertEquals("dice", contract.getName());
        assertEquals(2, contract.getMethods().size());
        assertEquals("Odds()uint64", contract.getInterfaces().get(0).getFunctionName());
        assertFalse(redisService.getContractMethod().contains(DICE));
        assertTrue(redisService.getContractMethod().contains("devtestNoSuchContract"));
    }

    @Test
    public void aHeightNeverFinishedBelowTheDownloadedOneIsPushedToBothExceptionSets() throws Exception {
        // Heights 20000 to 20004 are done and 20100 is downloaded, so a scan from 20000 stops at
        // 20005: it is pushed to both sets and the counter ends there, while done 20004 is not
        // pushed.
        for (long height = 20000; height < 20005; height++) {
            redisService.recordBlockSucess(String.valueOf(height));
        }
        stringRedisTemplate.opsForValue().set(valriRexConfigure.getRedisBlockHeight(), "20100");
        // the scheduled run may save its own position meanwhile: start the scan at 20000 until it holds
        assertTrue(await(() -> {
            // A concurrent scheduled run may already have moved the counter; it is set back to
            // 20000 only while it is below that.
            if (redisService.gainCount() < 20000) {
                redisService.redisCounterSave("20000");
            }
            deficiencySchedule.deficiency();
            return pushed(valriRexConfigure.getRedisExceptionPushBlock(), 20005)
                    && pushed(valriRexConfigure.getRedisExceptionPushReceipt(), 20005) && redisService.gainCount() == 20005;
        }));
        assertFalse(pushed(valriRexConfigure.getRedisExceptionPushBlock(), 20004));
    }

    @Test
    public void openExceptionRecordsArePushedAgainOrClosedOnceTheirBlockIsDone() throws Exception {
        // Open records: 201 for a block, 202 for a receipt, and 203 whose block is already done.
        // Only 203 is closed with status 2. The others are pushed to the set matching their type
        // and stay STATUS_DEALING.
        ExceptionBlockRecord block = record(201, ExceptionBlockRecord.TYPE_ONE);
        ExceptionBlockRecord receipt = record(202, ExceptionBlockRecord.TYPE_TWO);
        ExceptionBlockRecord done = record(203, ExceptionBlockRecord.TYPE_ONE);
        redisService.recordBlockSucess("203");

        assertTrue(await(() -> {
            exceptionSchedule.exceptionBlock();
            return Integer.valueOf(2).equals(exceptionBlockRecordRepository.findById(done.getId()).get().getStatus())
                    && pushed(valriRexConfigure.getRedisExceptionPushBlock(), 201)
                    && pushed(valriRexConfigure.getRedisExceptionPushReceipt(), 202);
        }));
        assertFalse(pushed(valriRexConfigure.getRedisExceptionPushReceipt(), 201));
        assertFalse(pushed(valriRexConfigure.getRedisExceptionPushBlock(), 203));
        assertEquals(ExceptionBlockRecord.STATUS_DEALING, exceptionBlockRecordRepository.findById(block.getId()).get().getStatus());
        assertEquals(ExceptionBlockRecord.STATUS_DEALING, exceptionBlockRecordRepository.findById(receipt.getId()).get().getStatus());
    }

    ExceptionBlockRecord record(long height, Integer type) {
        ExceptionBlockRecord record = new ExceptionBlockRecord();
        record.setBlockHeight(height);
        record.setType(type);
        record.setStatus(ExceptionBlockRecord.STATUS_DEALING);
        return exceptionBlockRecordRepository.save(record);
    }

    @Test
    public void fullTaskSetsLoseDoneHeightsAndMoveLongMissingOnesToTheExceptionSets() {
        // Heights 10001 to 12600 go into both task sets, and 10001 to 10100 are marked done. With
        // 62000 recorded, done heights leave the sets and 10101 to 11999 leave as well, 11999
        // among those pushed, so the cut falls 50000 below 62000. The 601 heights from 12000 to
        // 12600 stay.
        String[] heights = new String[2600];
        for (int height = 10001; height <= 12600; height++) {
            heights[height - 10001] = String.valueOf(height);
        }
        stringRedisTemplate.opsForSet().add(valriRexConfigure.getRedisBlockQueue(), heights);
        stringRedisTemplate.opsForSet().add(valriRexConfigure.getRedisReceiptQueue(), heights);
        for (int height = 10001; height <= 10100; height++) {
            redisService.recordBlockSucess(String.valueOf(height));
            redisService.recordReceiptSucess(String.valueOf(height));
        }
        stringRedisTemplate.opsForValue().set(valriRexConfigure.getRedisBlockHeight(), "62000");
        stringRedisTemplate.opsForValue().set(valriRexConfigure.getRedisReceiptHeight(), "62000");

        processSuccessBlockSchedule.processSuccessBlock();
        for (String[] sets : new String[][]{{valriRexConfigure.getRedisBlockQueue(), valriRexConfigure.getRedisExceptionPushBlock()},
                {valriRexConfigure.getRedisReceiptQueue(), valriRexConfigure.getRedisExceptionPushReceipt()}}) {
            assertFalse(stringRedisTemplate.opsForSet().isMember(sets[0], "10100"));
            assertFalse(pushed(sets[1], 10100));
            assertFalse(stringRedisTemplate.opsForSet().isMember(sets[0], "11999"));
            assertTrue(pushed(sets[1], 11999));
            assertTrue(stringRedisTemplate.opsForSet().isMember(sets[0], "12000"));
            assertFalse(pushed(sets[1], 12000));
            assertEquals(601, (long) stringRedisTemplate.opsForSet().size(sets[0]));
        }
    }

    @Test
    public void theCoinCodeOfAnUnknownContractIsFilledInOnceItIsKnown() throws Exception {
        // block 4 calls the token that block 3 creates: taken in first, its rows have no symbol
        take(4);
        publish(RabbitConfigure.VALRIREX_RECEIPT_QUEUE, 4);
        String addSupplyTx = txId(4, 0);
        TransactionInfo unknown = await(() -> transactionInfoRepository.findByBlockHeight(4L).stream()
                .filter(row -> addSupplyTx.equals(row.getTxId())).findFirst().orElse(null));
        // Rows for a contract not yet known get "..." as their coin code.
        assertEquals("...", unknown.getCoinCode());

        // Once block 3 creates the token, a coinCode run replaces "..." with NTK; it is retried
        // until that shows.
        take(3);
        assertTrue(await(() -> {
            coinCodeSchedule.coinCode();
            return "NTK".equals(transactionInfoRepository.findById(unknown.getId()).get().getCoinCode());
        }));
    }

    @Test
    public void validateAddressPlaceholdersGetTheBlockRewardAddress() throws Exception {
        take(1);
        // Block 1 is stored first because the swap takes its reward address. Under parent1 the
        // placeholder is rewritten to NODE1. Under parent2 a NODE1 row already exists, so the
        // placeholder is deleted and one row per receiver remains.
        InternalTransaction swapped = internal("0xparent1", "validateAddress");
        InternalTransaction duplicate = internal("0xparent2", "validateAddress");
        InternalTransaction existing = internal("0xparent2", NODE1);

        internaleValidateAddressSchedule.internaleValidateAddress();
        assertEquals(NODE1, internalTransactionRepository.findById(swapped.getId()).get().getToAddress());
        assertFalse(internalTransactionRepository.findById(duplicate.getId()).isPresent());
        List<InternalTransaction> left = internalTransactionRepository.findByParentTxHash("0xparent2");
        assertEquals(1, left.size());
        assertEquals(existing.getId(), left.get(0).getId());
        assertNull(internalTransactionRepository.findByParentTxHashAndToAddress("0xparent1", "validateAddress"));
    }

    /**
     * Saves an internal row at block 1 from ALICE under TOKEN_BASIC, with only the parent and
     * receiver varying.
     */
    InternalTransaction internal(String parent, String to) {
        InternalTransaction internal = new InternalTransaction();
        internal.setParentTxHash(parent);
        internal.setBlock(1L);
        internal.setContract(TOKEN_BASIC);
        internal.setFromAddress(ALICE);
        internal.setToAddress(to);
        internal.setNum(3);
        return internalTransactionRepository.save(internal);
    }
}
