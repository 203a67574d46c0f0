/*
 * Base class for integration tests that boot the whole Spring application against MongoDB database
 * valrirex_test, Redis database 1, RabbitMQ and a node at NODE. Before the first test of each
 * subclass it purges the four queues, flushes Redis, empties every Mongo collection and runs the
 * application start again. Later tests in the same class share whatever state earlier ones left.
 * Helpers publish node responses as queue messages, wait for stored blocks, read transaction
 * hashes from the node and poll for a condition.
 */
package io.valrirex.valrirex_job_analysis;

import com.alibaba.fastjson.JSONObject;

import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;
import io.valrirex.valrirex_job_analysis.Configure.ValriRexConfigure;
import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.HttpClient;

import java.util.concurrent.Callable;

import org.bson.Document;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AmqpTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the whole program against the services that services.sh starts, in its own MongoDB
 * database and Redis database. Each test class begins with those emptied, empty queues and the
 * genesis loaded again, as at a start.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.data.mongodb.uri=mongodb://127.0.0.1:27017/valrirex_test", "spring.redis.database=1"})
public abstract class ProgramTest {

    static final String NODE = "http://127.0.0.1:26657";

    // addresses of the node stand-in's chain (stubs/node/ChainData.java)
    static final String TOKEN_BASIC = "devtestEi3QYd9gZ3CMQ12UX3kwgjhGvGrCGMUyr";
    static final String NEW_TOKEN = "devtestL868jMeqishrGWnPgFeg5ZTxU8aWBtFJx";
    static final String ALICE = "devtestKQa7C6eJnFQvpg2g2gVTpeisWGCGAstyz";
    static final String BOB = "devtest6sBmY8X1rbbBvYpkh8vJShbqPDJqZHh4w";
    static final String CAROL = "devtest3WhcbhbXtM2F1UHAqBbAqo3nVRfSCV5V2";
    static final String NODE1 = "devtestP7B3iPbMLaE5xcd1iALDQZavBN4AyesSY";

    // JUnit builds a new instance for every test, so the class already prepared is kept in a
    // static field and the reset runs once per subclass.
    private static Class<?> preparedFor;

    @Autowired
    ValrirexJobAnalysisApplication application;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    StringRedisTemplate stringRedisTemplate;

    @Autowired
    AmqpAdmin amqpAdmin;

    @Autowired
    AmqpTemplate amqpTemplate;

    @Autowired
    BlockInfoRepository blockInfoRepository;

    @Autowired
    RedisService redisService;

    @Autowired
    ValriRexConfigure valriRexConfigure;

    @Before
    public void startAfresh() throws Exception {
        if (getClass() == preparedFor) {
            return;
        }
        preparedFor = getClass();
        for (String queue : new String[]{RabbitConfigure.VALRIREX_BLOCK_QUEUE, RabbitConfigure.VALRIREX_RECEIPT_QUEUE,
                RabbitConfigure.VALRIREX_ADDRESS_QUEUE, RabbitConfigure.VALRIREX_BALANCE_ADDRESS_QUEUE}) {
            amqpAdmin.purgeQueue(queue, false);
        }
        // flushDb clears only the Redis database in use, database 1 per the properties above.
        stringRedisTemplate.getConnectionFactory().getConnection().flushDb();
        for (String collection : mongoTemplate.getCollectionNames()) {
            // An empty filter deletes every document while keeping the collections and their
            // indexes.
            mongoTemplate.getCollection(collection).deleteMany(new Document());
        }
        // Running the start on the emptied stores reloads the genesis, as at a real start.
        application.run();
    }

    /**
     * Publishes a height's block, or its block results, from the node stand-in as the downloader does.
     */
    void publish(String queue, long height) throws Exception {
        // Every queue other than the block queue is fed the node's block_results response.
        String route = RabbitConfigure.VALRIREX_BLOCK_QUEUE.equals(queue) ? "/block" : "/block_results";
        // The body is the height, the separator "@@&&@@", then the raw node JSON, for example
        // "5@@&&@@{...}"; consumers split on that separator.
        amqpTemplate.convertAndSend(queue, height + "@@&&@@" + HttpClient.request(NODE + route + "?height=" + height, "GET"));
    }

    /** Publishes a block that is not stored yet and waits for its BlockInfo. */
    BlockInfo take(long height) throws Exception {
        // Publishing only when the block is absent stops a block stored by an earlier test in the
        // class from being sent twice.
        if (blockInfoRepository.findByHeight(height) == null) {
            publish(RabbitConfigure.VALRIREX_BLOCK_QUEUE, height);
        }
        return await(() -> blockInfoRepository.findByHeight(height));
    }

    /** The txId of the index-th transaction of a height: the node's tx_hash. */
    static String txId(long height, int index) throws Exception {
        String results = HttpClient.request(NODE + "/block_results?height=" + height, "GET");
        // The node's tx_hash is lowercased and prefixed with 0x to match the txId the program
        // stores.
        return "0x" + JSONObject.parseObject(results).getJSONObject("result").getJSONObject("results")
                .getJSONArray("DeliverTx").getJSONObject(index).getString("tx_hash").toLowerCase();
    }

    // Polls every 100 ms for up to 30 s and returns the first value that is neither null nor
    // Boolean.FALSE; on timeout it returns the last value, so callers must assert on it.
    static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            T found = value.call();
            if ((found != null && !Boolean.FALSE.equals(found)) || System.currentTimeMillis() > end) {
                return found;
            }
            Thread.sleep(100);
        }
    }
}
