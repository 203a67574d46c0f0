/*
 * Records a block height that could not be processed as a MongoDB document in
 * exception_block_record. Type tells which stage failed, and status tells whether the record is
 * still open; createTime and nextTime are plain dates kept with it.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

import lombok.Data;

/**
 * A height whose block (type 1) or receipts (type 2) failed; status 1 while open, 2 once closed.
 */
@Data
@Document(collection = "exception_block_record")
@CompoundIndexes({
        // The index is not unique, so the same height can be recorded more than once.
        @CompoundIndex(name = "blockHeight", def = "{'blockHeight':-1}")
})
public class ExceptionBlockRecord {

    public static final Integer STATUS_DEALING = 1;

    public static final Integer TYPE_ONE = 1;

    public static final Integer TYPE_TWO = 2;

    @Id
    private ObjectId id;

    private Long blockHeight;

    private Integer type;

    private Integer status;

    private Date createTime;

    private Date nextTime;
}
