package io.valrirex.valrirex_job_analysis;

import com.mongodb.MongoClient;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import io.lettuce.core.RedisClient;
import io.valrirex.valrirex_job_analysis.Configure.RabbitConfigure;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the whole program, once for all test classes, against the services that services.sh
 * starts: its own MongoDB database and Redis database, emptied first, and empty queues.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(properties = {"spring.data.mongodb.uri=mongodb://127.0.0.1:27017/valrirex_test", "spring.redis.database=1"})
public abstract class ProgramTest {

    private static boolean cleared;

    @BeforeClass
    public static void clearServices() throws Exception {
        if (cleared) {
            return;
        }
        cleared = true;
        RedisClient redisClient = RedisClient.create("redis://127.0.0.1:6379/1");
        redisClient.connect().sync().flushdb();
        redisClient.shutdown();
        MongoClient mongoClient = new MongoClient("127.0.0.1", 27017);
        mongoClient.dropDatabase("valrirex_test");
        mongoClient.close();
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel()) {
            for (String queue : new String[]{RabbitConfigure.VALRIREX_BLOCK_QUEUE, RabbitConfigure.VALRIREX_RECEIPT_QUEUE,
                    RabbitConfigure.VALRIREX_ADDRESS_QUEUE, RabbitConfigure.VALRIREX_BALANCE_ADDRESS_QUEUE}) {
                channel.queueDeclare(queue, true, false, false, null);
                channel.queuePurge(queue);
            }
        }
    }
}
