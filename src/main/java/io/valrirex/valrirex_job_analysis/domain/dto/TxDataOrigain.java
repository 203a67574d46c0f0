package io.valrirex.valrirex_job_analysis.domain.dto;

import java.util.List;

import lombok.Data;

/**
 * One decoded call of a transaction, with its items formatted by parameter type.
 */
@Data
public class TxDataOrigain {

    private String version;

    private Integer line;

    private String nonce;

    private String gasLimit;

    private String note;

    private String toContractAddr;

    private String methodId;

    private List<String> items;

    private String fromAddr;
}
