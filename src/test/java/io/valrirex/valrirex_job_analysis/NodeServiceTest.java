package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;

import io.valrirex.valrirex_job_analysis.domain.dto.NodeInfoDto;
import io.valrirex.valrirex_job_analysis.service.NodeService;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Job 2: a configured node that answers with a moving height is chosen.
 */
public class NodeServiceTest extends ProgramTest {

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
    }

    @Test
    public void aDeadNodeIsLeft() {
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
        nodes.put(stalled, new NodeInfoDto(stalled, Long.MAX_VALUE, System.currentTimeMillis() - 3 * 60 * 1000));
        valriRexConfigure.setBcbchainUrls(stalled + "," + LIVE);
        for (int i = 0; i < 3; i++) {
            assertEquals(LIVE, nodeService.getUrl());
        }
        nodes.remove(stalled);
    }
}
