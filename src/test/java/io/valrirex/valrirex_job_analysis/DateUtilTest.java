/*
 * Checks two DateUtil formatters: compatibleTime turns an offset timestamp into an elapsed "hrs
 * mins ago" text, and transferUTC prints a Date in UTC whatever the JVM default zone is.
 */
package io.valrirex.valrirex_job_analysis;

import static org.junit.Assert.assertEquals;

import io.valrirex.valrirex_job_analysis.utils.DateUtil;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

/**
 * The time texts of DateUtil, on a server whose zone is not UTC.
 */
public class DateUtilTest {

    @Test
    public void anOffsetTimeCountsTheMinutesOfItsOffset() {
        // The time is written at +05:30 and 130 minutes back, so the expected text depends on the
        // offset's 30 minutes being counted.
        String time = OffsetDateTime.now(ZoneOffset.ofHoursMinutes(5, 30)).minusMinutes(130)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx"));
        assertEquals("2 hrs 10 mins ago", DateUtil.compatibleTime(time));
    }

    @Test
    public void aTimeLabelledUtcIsWrittenInUtc() {
        TimeZone zone = TimeZone.getDefault();
        // Shanghai is UTC+8, so printing in the default zone would give 02:36:45 PM instead of
        // 06:36:45 AM; finally puts the old zone back.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            assertEquals("Aug-14-2019 06:36:45 AM +UTC", DateUtil.transferUTC(Date.from(Instant.parse("2019-08-14T06:36:45.421Z"))));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
