/*
 * Holds a validator address and a round value, both as strings, in a mutable bean whose equals,
 * hashCode and toString read the two fields through the getters.
 */
package io.valrirex.valrirex_job_analysis.domain.dto;

public class ValidatorDto {
    private String validatorAddr;
    private String _round;

    public String getValidatorAddr() {
        return validatorAddr;
    }

    public String get_round() {
        return _round;
    }

    public void setValidatorAddr(String validatorAddr) {
        this.validatorAddr = validatorAddr;
    }

    public void set_round(String _round) {
        this._round = _round;
    }

    /**
     * Two instances are equal only when both fields match, with null matching null; canEqual lets
     * a subclass refuse a match in both directions.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ValidatorDto)) return false;
        final ValidatorDto other = (ValidatorDto) o;
        if (!other.canEqual(this)) return false;
        final Object this$validatorAddr = this.getValidatorAddr();
        final Object other$validatorAddr = other.getValidatorAddr();
        if (this$validatorAddr == null ? other$validatorAddr != null : !this$validatorAddr.equals(other$validatorAddr))
            return false;
        final Object this$_round = this.get_round();
        final Object other$_round = other.get_round();
        if (this$_round == null ? other$_round != null : !this$_round.equals(other$_round)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof ValidatorDto;
    }

    /**
     * With both fields null the hash is 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061; each
     * non-null field contributes its String hash in place of 43.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $validatorAddr = this.getValidatorAddr();
        result = result * PRIME + ($validatorAddr == null ? 43 : $validatorAddr.hashCode());
        final Object $_round = this.get_round();
        result = result * PRIME + ($_round == null ? 43 : $_round.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "ValidatorDto(validatorAddr=" + this.getValidatorAddr() + ", _round=" + this.get_round() + ")";
    }
}
