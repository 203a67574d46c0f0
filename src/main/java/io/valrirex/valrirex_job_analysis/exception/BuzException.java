/*
 * Checked exception that carries only a message string.
 */
package io.valrirex.valrirex_job_analysis.exception;

public class BuzException extends Exception {

    public BuzException(String msg) {
        super(msg);
    }
}
