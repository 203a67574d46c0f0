/*
 * Checks what the application start leaves behind after loading the genesis. The first test reads
 * the chain id, the init switch, reward addresses and their fee shares in Redis, genesis contracts
 * in both the service cache and MongoDB, and method signatures with gas. The second test points
 * the node list at an unused port and runs the start on its own thread. It checks that the start
 * blocks while no genesis can be read, retries in a loop, and finishes once a node script serves
 * it.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.valrirex.valrirex_job_analysis.domain.dto.PoundageDto;
import io.valrirex.valrirex_job_analysis.domain.entity.Contract;
import io.valrirex.valrirex_job_analysis.domain.entity.RewardAddress;
import io.valrirex.valrirex_job_analysis.domain.repository.ContractRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.MethodRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.RewardAddressRepository;
import io.valrirex.valrirex_job_analysis.service.ContractService;
import io.valrirex.valrirex_job_analysis.service.FunctionService;
import io.valrirex.valrirex_job_analysis.service.MethodService;
import io.valrirex.valrirex_job_analysis.service.NodeService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The start loads the node stand-in's genesis.
 */
public class GenesisTest extends ProgramTest {


    @Autowired
    RewardAddressRepository rewardAddressRepository;

    @Autowired
    ContractRepository contractRepository;

    @Autowired
    MethodRepository methodRepository;

    @Autowired
    ContractService contractService;

    @Autowired
    MethodService methodService;

    @Autowired
    FunctionService functionService;

    @Autowired
    NodeService nodeService;

    @Test
    public void startLoadsTheGenesis() throws Exception {
        // chainId is a static field set by the start; the second test resets it to null so it can
        // watch a fresh load fill it.
        assertEquals("devtest", NodeService.chainId);
        assertTrue(functionService.getInitSwitch());

        // A TreeSet sorts the names, so the string comparison does not depend on repository order.
        Set<String> names = new TreeSet<>();
        for (RewardAddress rewardAddress : rewardAddressRepository.findAllBy()) {
            names.add(rewardAddress.getName());
        }
        assertEquals("[bb-fund, bt-fund, node-1, node-2, r-fund]", names.toString());

        // The r-fund share must carry the same reward address that is stored in MongoDB, and a
        // name with no share, validators, gives null.
        PoundageDto share = redisService.gainPoundageMessage("r-fund");
        // compareTo ignores scale, so 0.4 matches 0.40, where BigDecimal.equals would not.
        assertEquals(0, new BigDecimal("0.4").compareTo(share.getRewardPercent()));
        assertEquals(rewardAddressRepository.findAllBy().stream().filter(r -> "r-fund".equals(r.getName()))
                .findFirst().get().getReward(), share.getAddress());
        assertEquals(null, redisService.gainPoundageMessage("validators"));

        Contract cached = contractService.findByName("token-basic");
        Contract stored = contractRepository.findByAddress(TOKEN_BASIC);
        // The same contract, found by name and by address through ContractService and directly in
        // the repository, must agree field for field, so cache and store match.
        for (Contract contract : new Contract[]{cached, contractService.findByAddress(TOKEN_BASIC), stored}) {
            assertEquals(TOKEN_BASIC, contract.getAddress());
            assertEquals("DTC", contract.getSymbol());
            assertEquals(new BigInteger("5000000000000000000"), contract.getInitSupply());
            assertEquals(Contract.CONTRACT_TYPE_ONE, contract.getIsDomain());
        }
        assertEquals(null, contractService.findByName("token-issue"));

        // genesis methods, with gas, from every genesis contract
        assertEquals("Transfer(types.Address,bn.Number)", methodRepository.findByMethodId("44d8ca60").getFunctionName());
        assertEquals(0, new BigDecimal(500).compareTo(methodRepository.findByMethodId("44d8ca60").getGas()));
        assertEquals("NewToken(string,string,bn.Number,bool,bool,int64)types.Address",
                methodService.findById("92fe8ae0").getFunctionName());
        // the methodId table
        assertEquals("Transfer(smc.Address,big.Int)smc.Error", methodService.findById("af0228bc").getFunctionName());
        // Ids from genesis contracts and ids from the methodId table are both looked up through
        // findById; the remark carries the table's description.
        assertEquals("new validator", methodService.findById("1b0b7ce1").getRemark());
    }

    @Test
    public void theStartWaitsWhileTheNodeIsDownAndThenLoads() throws Exception {
        String configured = valriRexConfigure.getBcbchainUrls();
        // Nothing listens on port 26658 at first, so the start cannot reach a node; finally
        // restores the configured URLs and calls getUrl so selection moves back to them.
        valriRexConfigure.setBcbchainUrls("http://127.0.0.1:26658");
        NodeService.chainId = null;
        // application.run blocks until the genesis loads, so it runs on its own thread and is
        // expected to be alive with chainId still null after two seconds.
        Thread start = new Thread(() -> {
            try {
                application.run();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Process node = null;
        try {
            start.start();
            Thread.sleep(2000);
            assertTrue(start.isAlive());
            assertNull(NodeService.chainId);

            // the node answers with no genesis yet: every load fails, and the retries do not pile up
            node = new ProcessBuilder("python3", "stubs/node/node.py", "26658", Files.createTempDirectory("node").toString())
                    .inheritIO().start();
            // await polls until baseUrl switches to the new node, showing it was chosen before its
            // genesis can be read.
            assertTrue(await(() -> "http://127.0.0.1:26658".equals(NodeService.baseUrl)));
            Thread.sleep(2000);
            assertTrue(start.isAlive());
            // Exactly one initGenesis frame in the start thread's stack shows that failed loads
            // are retried in a loop; retrying by recursion would stack more frames.
            assertEquals(1, Arrays.stream(start.getStackTrace()).filter(frame -> "initGenesis".equals(frame.getMethodName())).count());
            node.destroy();
            // waitFor lets the first process end and free the port before the second binds it.
            node.waitFor();

            // the node comes up: a second node stand-in on that port
            node = new ProcessBuilder("python3", "stubs/node/node.py", "26658").inheritIO().start();
            // The second node is started without a temp directory argument; the start is then
            // given up to 30 s to finish loading.
            start.join(30000);
            assertFalse(start.isAlive());
            assertEquals("devtest", NodeService.chainId);
        } finally {
            valriRexConfigure.setBcbchainUrls(configured);
            nodeService.getUrl();
            if (node != null) {
                node.destroy();
            }
        }
    }
}
