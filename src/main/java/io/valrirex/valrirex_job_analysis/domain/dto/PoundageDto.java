package io.valrirex.valrirex_job_analysis.domain.dto;

import java.math.BigDecimal;

import lombok.Data;

/**
 * A fee share of the genesis reward strategies: its name, address and share as a fraction.
 */
@Data
public class PoundageDto {

    private String name;

    private String address;

    private BigDecimal rewardPercent;
}
