/*
 * Declares no fields, methods or mapping annotations, so it holds no data of its own.
 */
package io.valrirex.valrirex_job_analysis.domain.entity;

public class TransferContract {
}
