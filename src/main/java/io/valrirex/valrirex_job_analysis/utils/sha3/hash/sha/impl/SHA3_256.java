/*
 * Passes SHA3 the name "SHA3-256" and 32, the byte count of 256 bits.
 */
package io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.impl;

import io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.SHA3;

public class SHA3_256 extends SHA3 {

    public SHA3_256() {
        super("SHA3-256", 32);
    }

}
