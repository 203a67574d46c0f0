/*
 * Passes SHA3 the name "SHA3-512" and 64, the byte count of 512 bits.
 */
package io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.impl;

import io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.SHA3;

public class SHA3_512 extends SHA3 {

    public SHA3_512() {
        super("SHA3-512", 64);
    }

}
