/*
 * Passes SHA3 the name "SHA3-224" and 28, the byte count of 224 bits.
 */
package io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.impl;

import io.valrirex.valrirex_job_analysis.utils.sha3.hash.sha.SHA3;

public class SHA3_224 extends SHA3 {

    public SHA3_224() {
        super("SHA3-224", 28);
    }

}
