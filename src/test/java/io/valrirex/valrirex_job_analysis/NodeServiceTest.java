/*
 * Exercises how NodeService picks a node from the comma-separated URLs in the configuration. A
 * node that cannot be reached is skipped, and so is a node whose last new block is two minutes or
 * more old, even if it still answers. The private nodes map of NodeInfoDto entries is read by
 * reflection, so a test can seed a node's height and the time of its last new block. Each test
 * saves the node list before it runs and restores it afterwards, calling getUrl so the choice
 * follows the restored list.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.valrirex.valrirex_job_analysis.domain.dto.NodeInfoDto;
import io.valrirex.valrirex_job_analysis.service.NodeService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * A configured node that answers with a moving height is chosen.
 */
public class NodeServiceTest extends ProgramTest {

    /**
     * LIVE is the base class's node, which must be running for these tests to pass.
     */
    static final String LIVE = NODE;

    @Autowired
    NodeService nodeService;

    private String configured;

    @Before
    public void keepNodes() {
        configured = valriRexConfigure.getBcbchainUrls();
    }

    @After
    public void restoreNodes() {
        valriRexConfigure.setBcbchainUrls(configured);
        nodeService.getUrl();
    }

    @Test
    public void aDeadNodeIsLeft() {
        // Port 9 on localhost is expected to refuse connections; three calls show the dead node is
        // never returned.
        valriRexConfigure.setBcbchainUrls("http://127.0.0.1:9," + LIVE);
        for (int i = 0; i < 3; i++) {
            assertEquals(LIVE, nodeService.getUrl());
        }
        assertEquals(LIVE, NodeService.baseUrl);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNodeStalledForTwoMinutesIsLeft() {
        String stalled = "http://localhost:26657";
        Map<String, NodeInfoDto> nodes = (Map<String, NodeInfoDto>) ReflectionTestUtils.getField(nodeService, "nodes");
        // A huge height with a last change three minutes back marks the node as stalled; the entry
        // is removed afterwards because the map outlives the test.
        nodes.put(stalled, new NodeInfoDto(stalled, Long.MAX_VALUE, System.currentTimeMillis() - 3 * 60 * 1000));
        valriRexConfigure.setBcbchainUrls(stalled + "," + LIVE);
        for (int i = 0; i < 3; i++) {
            assertEquals(LIVE, nodeService.getUrl());
        }
        nodes.remove(stalled);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNodeIsLeftTwoMinutesAfterItsLastNewBlockHoweverOftenItIsChecked() throws Exception {
        // a node that answers a height that no longer rises
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        node.createContext("/status", exchange -> {
            // Every answer gives height 7, the same as the seeded entry, so the node never shows a
            // new block.
            byte[] body = "{\"result\":{\"sync_info\":{\"latest_block_height\":\"7\"}}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        node.start();
        String stalled = "http://127.0.0.1:" + node.getAddress().getPort();
        Map<String, NodeInfoDto> nodes = (Map<String, NodeInfoDto>) ReflectionTestUtils.getField(nodeService, "nodes");
        Thread picking = new Thread(nodeService::getUrl);
        try {
            // its last new block came 119 s ago: still chosen
            nodes.put(stalled, new NodeInfoDto(stalled, 7L, System.currentTimeMillis() - 119 * 1000));
            valriRexConfigure.setBcbchainUrls(stalled);
            assertEquals(stalled, nodeService.getUrl());
            Thread.sleep(1500);
            // two minutes have passed: no longer chosen, so the pick waits
            picking.start();
            picking.join(1000);
            assertTrue(picking.isAlive());
        } finally {
            picking.interrupt();
            picking.join();
            node.stop(0);
            nodes.remove(stalled);
        }
    }
}
