package io.valrirex.valrirex_job_analysis.utils.sha3;

/**
 * A message digest fed with update; toString gives the digest of everything fed so far in hex.
 */
public abstract class MsgDigest {

    public abstract void update(byte[] data);
}
