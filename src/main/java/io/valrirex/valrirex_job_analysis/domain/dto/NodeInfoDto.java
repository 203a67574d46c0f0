package io.valrirex.valrirex_job_analysis.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * A node's last seen height and when it was checked.
 */
@Data
@AllArgsConstructor
public class NodeInfoDto {

    private String url;

    private Long lastBlockHeight;

    private Long lastTime;
}
