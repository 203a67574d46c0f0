package io.valrirex.valrirex_job_analysis.domain.dto;

import lombok.Data;

/**
 * A balance request or answer for one address and token.
 */
@Data
public class BalanceDto {

    private String address;

    private String token;

    private String balance;
}
