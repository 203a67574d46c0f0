/*
 * Holds manual maintenance routines with no @Scheduled annotation, so each runs only when called.
 * test compares, window by window, the transaction count recorded on blocks with the number of
 * stored transactions, and logs windows that differ. test1 dumps a node's block results for a
 * fixed height range to a text file. test2 turns a file of transaction hashes into Redis commands
 * that drop their heights from the success sets and add them to the exception sets.
 */
package io.valrirex.valrirex_job_analysis.Schedule;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;

import io.valrirex.valrirex_job_analysis.domain.entity.BlockInfo;
import io.valrirex.valrirex_job_analysis.domain.entity.TransactionInfo;
import io.valrirex.valrirex_job_analysis.domain.repository.BlockInfoRepository;
import io.valrirex.valrirex_job_analysis.domain.repository.TransactionInfoRepository;
import io.valrirex.valrirex_job_analysis.service.RedisService;
import io.valrirex.valrirex_job_analysis.utils.HttpClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.BasicQuery;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;

@Component
public class TestSchedule {

    private static final Logger log = LoggerFactory.getLogger(TestSchedule.class);


    @Autowired
    BlockInfoRepository blockInfoRepository;

    @Autowired
    TransactionInfoRepository transactionInfoRepository;

    @Autowired
    RedisService redisService;

    @Autowired
    MongoTemplate mongoTemplate;


    public void test() {
        log.info("补块start");
        long height = 1;
        int dateSize = 10000;
        long totalTxHash = 0;
        long totalSum = 0;

        // Heights are walked in windows of dateSize: 1 to 10000, then 10001 to 20000, and so on;
        // the last window may reach past the upper bound.
        while (height <= 23240541L) {
            try {
                // The window includes its start and excludes its end, where the next window starts,
                // so each height is counted once.
                long endHeight = height + dateSize;
                BasicDBObject dbObject = new BasicDBObject();
                dbObject.put("height", new BasicDBObject("$gte", height).append("$lt", endHeight));
                BasicDBObject filedObject = new BasicDBObject();
                // The projection keeps only txCount and height and drops _id, so each BlockInfo
                // carries just what the sum needs; it is reused for the transaction count below.
                filedObject.put("txCount", 1);
                filedObject.put("height", 1);
                filedObject.put("_id", 0);
                Query query = new BasicQuery(dbObject.toJson(),filedObject.toJson());
                List<BlockInfo> blockInfoList = mongoTemplate.find(query,BlockInfo.class);
                long sum = 0;
                for (BlockInfo blockInfo:blockInfoList
                     ) {
                    // sum is this window's total, compared with the count below; totalSum
                    // accumulates over all windows for the final log.
                    sum = sum+blockInfo.getTxCount();
                    totalSum = totalSum+blockInfo.getTxCount();
                }

                dbObject = new BasicDBObject();
                dbObject.put("blockHeight", new BasicDBObject("$gte", height).append("$lt", endHeight));
                query = new BasicQuery(dbObject.toJson(),filedObject.toJson());
                long count = mongoTemplate.count(query,TransactionInfo.class);

                totalTxHash = totalTxHash+count;
                // A mismatch only logs the window bounds; nothing is changed in the data.
                if (sum != count){
                    log.info("开始{}区块，结束{}发生遗漏",height,endHeight);
                }
                // Advanced only after both queries succeed; if either throws, height is unchanged
                // and the same window is tried again after the pause.
                height = endHeight;
                log.info("补块start{}",endHeight);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    // Pauses 100 ms after every window, whether it succeeded or failed.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        log.info("补块end{},{}",totalTxHash,totalSum);



    }

    public void test1() throws Exception {

        StringBuilder stringBuilder = new StringBuilder();
        File writeName = new File("C:\\Users\\user\\Desktop\\block.txt");
        writeName.createNewFile();
        long height =  20483098L;
        // Counts down from 20483098 to 20483001, 98 requests in all.
        while (height > 20483000L){
            String url = "https://node.example/block_results?height=" + height;
            String reward = HttpClient.request(url, "GET");
            // The regex removes every whitespace character, so each response fits on one output
            // line.
            reward = reward.replaceAll("\\s*", "");
            // Each line holds the height, the fixed separator and the response text.
            stringBuilder.append(height).append("@@&&@@").append(reward).append("\n");
            height--;
        }

        // The file is written only after all requests finish; a failed request throws out of the
        // method before anything is written.
        try (FileWriter writer = new FileWriter(writeName);
             BufferedWriter out = new BufferedWriter(writer)) {
            out.write(stringBuilder.toString());
            out.flush();
        }
        System.out.println("++++++++++++++++++++++++++++++++++");
    }

    public void test2() throws Exception {

        File writeName = new File("C:\\Users\\user\\Desktop\\redis.txt");
        // createNewFile makes an empty file up front; the FileWriter below replaces its contents.
        writeName.createNewFile();
        StringBuilder stringBuilder = new StringBuilder();
        // The reader is closed when the loop ends or a read fails.
        try (FileReader reader = new FileReader("C:\\Users\\user\\Desktop\\data.txt");
             BufferedReader br = new BufferedReader(reader)) {
            String line;
            while ((line = br.readLine()) != null) {
                String url = "https://node.example/tx?hash="+"%22"+line+"%22";
                try{
                    String res = HttpClient.request(url, "GET");
                    JSONObject result = JSONObject.parseObject(res);
                    // Reads height from the response's result object; a missing field or
                    // unparsable JSON throws into the catch below.
                    long height = result.getJSONObject("result").getLong("height");
                    // Per hash: two SREM commands remove the height from the success sets. Two
                    // ZADD commands add it to the exception sorted sets, with the height as its
                    // own score. A blank line follows.
                    stringBuilder.append("SREM valrirex:successReceipt ").append(height).append("\n");
                    stringBuilder.append("SREM valrirex:successBlock ").append(height).append("\n");
                    stringBuilder.append("ZADD valrirex:block:exception ").append(height).append(" ").append(height).append("\n");
                    stringBuilder.append("ZADD valrirex:receipt:exception ").append(height).append(" ").append(height).append("\n").append("\n");
                    System.out.println("hash："+line+ " 高度："+height);

                }catch (Exception e){
                    // A failed hash is printed and skipped; the rest of the input is still
                    // processed.
                    System.out.println("区块区块高度获取失败："+line);
                }
            }
        }


        // Output is written once, after the whole input has been read.
        try (FileWriter writer = new FileWriter(writeName);
             BufferedWriter out = new BufferedWriter(writer)) {
            out.write(stringBuilder.toString());
            out.flush();
        }
        System.out.println("++++++++++++++++++++++++++++++++++");

    }

}
