package io.valrirex.valrirex_job_analysis.domain.entity;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An address that receives block rewards or fee shares, with the validator or strategy name.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "reward_address")
public class RewardAddress {

    @Id
    private ObjectId id;

    private String name;

    private String reward;
}
