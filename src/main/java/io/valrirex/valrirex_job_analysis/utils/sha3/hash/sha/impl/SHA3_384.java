/*
 * Passes SHA3 the name "SHA3-384" and 48, the byte count of 384 bits.
 */
package io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.impl;

import io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.SHA3;

public class SHA3_384 extends SHA3 {

    public SHA3_384() {
        super("SHA3-384", 48);
    }

}
