package io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha;

import io.valrirex.valrirex_job_analysis.utils.ParserBcbTx;
import io.valrirex.valrirex_job_analysis.utils.sha3.MsgDigest;

import org.bouncycastle.jcajce.provider.digest.SHA3.DigestSHA3;

/**
 * SHA3 with an output of the given number of bytes; algorithm names it, as "SHA3-256".
 */
public class SHA3 extends MsgDigest {

    private final DigestSHA3 digest;

    public SHA3(String algorithm, int bytes) {
        this.digest = new DigestSHA3(bytes * 8);
    }

    @Override
    public void update(byte[] data) {
        digest.update(data);
    }

    /**
     * The digest in hex; it ends the message, so the digest starts afresh afterwards.
     */
    @Override
    public String toString() {
        return ParserBcbTx.toHex(digest.digest());
    }
}
