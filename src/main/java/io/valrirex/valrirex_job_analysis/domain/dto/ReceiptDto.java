/*
 * Holds one receipt's values as a mutable bean: height, transaction id, num, gas limit, gas used
 * and fee as BigDecimal, an Integer status, a list of fastjson objects under tagsTransfer and a
 * raw tagsOuterData string. State lives only in the fields. equals, hashCode and toString all read
 * them through the getters in one fixed field order, so a subclass that overrides a getter changes
 * all three together. Equality goes through canEqual, which lets a subclass decline to match a
 * plain ReceiptDto.
 */
package io.valrirex.valrirex_job_analysis.domain.dto;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.List;

public class ReceiptDto {
    private Long height;
    private String txId;
    private String num;

    /**
     * The underscores carry into the accessor names getGas_limit and setGas_limit, so bean-based
     * JSON mapping sees the property as gas_limit. Renaming the field without the accessors, or
     * the reverse, changes that name.
     */
    private BigDecimal gas_limit;
    private BigDecimal gas_used;
    private BigDecimal fee;
    private Integer status;
    /**
     * Unlike the fields above, these two have no access modifier, so code in the same package can
     * read or replace them without the setters.
     */
    List<JSONObject> tagsTransfer;
    String tagsOuterData;

    public Long getHeight() {
        return height;
    }

    public String getTxId() {
        return txId;
    }

    public String getNum() {
        return num;
    }

    public BigDecimal getGas_limit() {
        return gas_limit;
    }

    public BigDecimal getGas_used() {
        return gas_used;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public Integer getStatus() {
        return status;
    }

    public List<JSONObject> getTagsTransfer() {
        return tagsTransfer;
    }

    public String getTagsOuterData() {
        return tagsOuterData;
    }

    public void setHeight(Long height) {
        this.height = height;
    }

    public void setTxId(String txId) {
        this.txId = txId;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public void setGas_limit(BigDecimal gas_limit) {
        this.gas_limit = gas_limit;
    }

    public void setGas_used(BigDecimal gas_used) {
        this.gas_used = gas_used;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setTagsTransfer(List<JSONObject> tagsTransfer) {
        this.tagsTransfer = tagsTransfer;
    }

    public void setTagsOuterData(String tagsOuterData) {
        this.tagsOuterData = tagsOuterData;
    }

    /**
     * Compares all nine fields in declaration order and stops at the first mismatch; two nulls
     * count as equal, while a null and a non-null do not. BigDecimal equality also compares scale,
     * so a fee of 1.0 and one of 1.00 make the receipts unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ReceiptDto)) return false;
        final ReceiptDto other = (ReceiptDto) o;
        if (!other.canEqual(this)) return false;
        final Object this$height = this.getHeight();
        final Object other$height = other.getHeight();
        if (this$height == null ? other$height != null : !this$height.equals(other$height)) return false;
        final Object this$txId = this.getTxId();
        final Object other$txId = other.getTxId();
        if (this$txId == null ? other$txId != null : !this$txId.equals(other$txId)) return false;
        final Object this$num = this.getNum();
        final Object other$num = other.getNum();
        if (this$num == null ? other$num != null : !this$num.equals(other$num)) return false;
        final Object this$gas_limit = this.getGas_limit();
        final Object other$gas_limit = other.getGas_limit();
        if (this$gas_limit == null ? other$gas_limit != null : !this$gas_limit.equals(other$gas_limit)) return false;
        final Object this$gas_used = this.getGas_used();
        final Object other$gas_used = other.getGas_used();
        if (this$gas_used == null ? other$gas_used != null : !this$gas_used.equals(other$gas_used)) return false;
        final Object this$fee = this.getFee();
        final Object other$fee = other.getFee();
        if (this$fee == null ? other$fee != null : !this$fee.equals(other$fee)) return false;
        final Object this$status = this.getStatus();
        final Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        // List equality goes element by element and is order-sensitive, so the same transfer tags
        // in a different order make the receipts unequal.
        final Object this$tagsTransfer = this.getTagsTransfer();
        final Object other$tagsTransfer = other.getTagsTransfer();
        if (this$tagsTransfer == null ? other$tagsTransfer != null : !this$tagsTransfer.equals(other$tagsTransfer))
            return false;
        final Object this$tagsOuterData = this.getTagsOuterData();
        final Object other$tagsOuterData = other.getTagsOuterData();
        if (this$tagsOuterData == null ? other$tagsOuterData != null : !this$tagsOuterData.equals(other$tagsOuterData))
            return false;
        return true;
    }

    /**
     * A subclass that overrides this to accept only its own type makes a plain ReceiptDto compare
     * unequal to it in both directions, which keeps equals symmetric.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ReceiptDto;
    }

    /**
     * Folds each field into result as result * 59 plus the field's hash, or 43 for a null field.
     * Int overflow wraps silently, which does no harm because only consistency with equals
     * matters. BigDecimal's hash also depends on scale, so 1.0 and 1.00 hash apart, matching
     * equals.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $height = this.getHeight();
        result = result * PRIME + ($height == null ? 43 : $height.hashCode());
        final Object $txId = this.getTxId();
        result = result * PRIME + ($txId == null ? 43 : $txId.hashCode());
        final Object $num = this.getNum();
        result = result * PRIME + ($num == null ? 43 : $num.hashCode());
        final Object $gas_limit = this.getGas_limit();
        result = result * PRIME + ($gas_limit == null ? 43 : $gas_limit.hashCode());
        final Object $gas_used = this.getGas_used();
        result = result * PRIME + ($gas_used == null ? 43 : $gas_used.hashCode());
        final Object $fee = this.getFee();
        result = result * PRIME + ($fee == null ? 43 : $fee.hashCode());
        final Object $status = this.getStatus();
        result = result * PRIME + ($status == null ? 43 : $status.hashCode());
        final Object $tagsTransfer = this.getTagsTransfer();
        result = result * PRIME + ($tagsTransfer == null ? 43 : $tagsTransfer.hashCode());
        final Object $tagsOuterData = this.getTagsOuterData();
        result = result * PRIME + ($tagsOuterData == null ? 43 : $tagsOuterData.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ReceiptDto(height=" + this.getHeight() + ", txId=" + this.getTxId() + ", num=" + this.getNum() + ", gas_limit=" + this.getGas_limit() + ", gas_used=" + this.getGas_used() + ", fee=" + this.getFee() + ", status=" + this.getStatus() + ", tagsTransfer=" + this.getTagsTransfer() + ", tagsOuterData=" + this.getTagsOuterData() + ")";
    }
}
