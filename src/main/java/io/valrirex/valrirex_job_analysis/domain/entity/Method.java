package io.valrirex.valrirex_job_analysis.domain.entity;

import java.math.BigDecimal;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * A contract method: its id (the first 8 hex digits of SHA3-256 of the prototype) and prototype.
 */
@Data
@Document(collection = "method")
@CompoundIndexes({
        @CompoundIndex(name = "methodId", def = "{'methodId':-1}")
})
public class Method {

    @Id
    private ObjectId id;

    private String methodId;

    private String functionName;

    private String desc;

    private BigDecimal gas;

    private String remark;
}
