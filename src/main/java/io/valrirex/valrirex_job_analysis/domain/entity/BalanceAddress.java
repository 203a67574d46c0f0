/*
 * Maps one document of the MongoDB collection "balance_address" through Spring Data: an address, a
 * token address, a Double balanace, an Integer temStatus and a creation timestamp, keyed by an
 * ObjectId. The class-level annotation declares three single-key descending indexes, on balanace,
 * address and tokenAddress, for Spring Data to create. equals, hashCode and toString cover all six
 * fields through the getters, the id included.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.index.CompoundIndex;
import org.springframework.data.mongodb.core.index.CompoundIndexes;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "balance_address")
@CompoundIndexes(
        {
                // The def strings name stored keys, which here are the Java field names because no
                // field is remapped. Renaming balanace, address or tokenAddress therefore also
                // needs these strings changed, or the index lands on a key no document has.
                @CompoundIndex(name = "indexBalance", def ="{'balanace': -1}"),
                @CompoundIndex(name = "indexAddress", def ="{'address': -1}"),
                @CompoundIndex(name = "indexToken", def ="{'tokenAddress': -1}")
        }
)
public class BalanceAddress {
    // Left null on a new instance; Spring Data's MongoDB mapping fills an ObjectId id when the
    // document is inserted.
    @Id
    private ObjectId id;
    private String address;
    private String tokenAddress;
    private Double balanace;
    private Integer temStatus;
    // Set when the object is constructed, not when it is saved, so an instance built and held
    // before saving carries the earlier time.
    private Date recordCreateTime= new Date();

    public ObjectId getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getTokenAddress() {
        return tokenAddress;
    }

    public Double getBalanace() {
        return balanace;
    }

    public Integer getTemStatus() {
        return temStatus;
    }

    public Date getRecordCreateTime() {
        return recordCreateTime;
    }

    public void setId(ObjectId id) {
        this.id = id;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setTokenAddress(String tokenAddress) {
        this.tokenAddress = tokenAddress;
    }

    public void setBalanace(Double balanace) {
        this.balanace = balanace;
    }

    public void setTemStatus(Integer temStatus) {
        this.temStatus = temStatus;
    }

    public void setRecordCreateTime(Date recordCreateTime) {
        this.recordCreateTime = recordCreateTime;
    }

    // Compares all six fields, id and recordCreateTime included. Two instances with the same
    // address, token and balance but created a millisecond apart are therefore unequal, as is an
    // unsaved copy (null id) against its stored form. Double equality compares bit patterns: NaN
    // equals NaN, while 0.0 and -0.0 differ.
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof BalanceAddress)) return false;
        final BalanceAddress other = (BalanceAddress) o;
        if (!other.canEqual(this)) return false;
        final Object this$id = this.getId();
        final Object other$id = other.getId();
        if (this$id == null ? other$id != null : !this$id.equals(other$id)) return false;
        final Object this$address = this.getAddress();
        final Object other$address = other.getAddress();
        if (this$address == null ? other$address != null : !this$address.equals(other$address)) return false;
        final Object this$tokenAddress = this.getTokenAddress();
        final Object other$tokenAddress = other.getTokenAddress();
        if (this$tokenAddress == null ? other$tokenAddress != null : !this$tokenAddress.equals(other$tokenAddress))
            return false;
        final Object this$balanace = this.getBalanace();
        final Object other$balanace = other.getBalanace();
        if (this$balanace == null ? other$balanace != null : !this$balanace.equals(other$balanace)) return false;
        final Object this$temStatus = this.getTemStatus();
        final Object other$temStatus = other.getTemStatus();
        if (this$temStatus == null ? other$temStatus != null : !this$temStatus.equals(other$temStatus)) return false;
        final Object this$recordCreateTime = this.getRecordCreateTime();
        final Object other$recordCreateTime = other.getRecordCreateTime();
        if (this$recordCreateTime == null ? other$recordCreateTime != null : !this$recordCreateTime.equals(other$recordCreateTime))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof BalanceAddress;
    }

    // Hashes through the mutable id and recordCreateTime among the other fields. Changing any
    // field, or mutating the Date in place, while the instance sits in a HashSet or serves as a
    // HashMap key leaves it filed under the old hash.
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $id = this.getId();
        result = result * PRIME + ($id == null ? 43 : $id.hashCode());
        final Object $address = this.getAddress();
        result = result * PRIME + ($address == null ? 43 : $address.hashCode());
        final Object $tokenAddress = this.getTokenAddress();
        result = result * PRIME + ($tokenAddress == null ? 43 : $tokenAddress.hashCode());
        final Object $balanace = this.getBalanace();
        result = result * PRIME + ($balanace == null ? 43 : $balanace.hashCode());
        final Object $temStatus = this.getTemStatus();
        result = result * PRIME + ($temStatus == null ? 43 : $temStatus.hashCode());
        final Object $recordCreateTime = this.getRecordCreateTime();
        result = result * PRIME + ($recordCreateTime == null ? 43 : $recordCreateTime.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "BalanceAddress(id=" + this.getId() + ", address=" + this.getAddress() + ", tokenAddress=" + this.getTokenAddress() + ", balanace=" + this.getBalanace() + ", temStatus=" + this.getTemStatus() + ", recordCreateTime=" + this.getRecordCreateTime() + ")";
    }
}
