/*
 * Describes a token contract as a MongoDB document in the contract collection, with its supply,
 * gas price and the flags for burning and adding supply. The three integer constants are the
 * values isDomain takes, and recordCreateTime defaults to the moment the object is constructed.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.math.BigInteger;
import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * A token contract. isDomain: 1 token-basic, 0 another known contract, 2 unknown.
 */
@Data
@Document(collection = "contract")
@CompoundIndexes({
        // The index is not unique, so lookups by address are indexed but two documents may share
        // an address.
        @CompoundIndex(name = "address", def = "{'address':-1}")
})
public class Contract {

    public static final Integer CONTRACT_TYPE_ZERO = 0;

    public static final Integer CONTRACT_TYPE_ONE = 1;

    public static final Integer CONTRACT_TYPE_TWO = 2;

    @Id
    private ObjectId id;

    private String name;

    private String address;

    private String owner;

    private String version;

    private String symbol;

    private BigInteger gasPrice;

    private Boolean burnEnabled;

    private Boolean addSupplyEnabled;

    private BigInteger initSupply;

    private Integer isDomain;

    private Date recordCreateTime = new Date();
}
