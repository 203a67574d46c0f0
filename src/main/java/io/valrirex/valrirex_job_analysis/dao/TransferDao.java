/*
 * Declares a Spring-managed component whose sole member is a static SLF4J logger bound to this
 * class.
 */
package io.valrirex.valrirex_job_analysis.dao;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TransferDao {
    private static final Logger log = LoggerFactory.getLogger(TransferDao.class);
}
