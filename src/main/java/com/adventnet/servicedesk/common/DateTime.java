/*
 * Turns date text into epoch milliseconds using a SimpleDateFormat pattern the caller gives, and
 * reports failure as -1 instead of throwing.
 */
package com.adventnet.servicedesk.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Date text conversions.
 */
public class DateTime {

    private static final Logger LOGGER = Logger.getLogger(DateTime.class.getName());

    /**
     * The time in millis of the date text read with the given pattern, or -1 when the text does not
     * match the pattern.
     */
    public static long dateInLong(String date, String format) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format);
            // With strict parsing, out-of-range fields such as month 13 fail instead of rolling
            // over into the next year.
            sdf.setLenient(false);
            return sdf.parse(date.trim()).getTime();
        } catch (ParseException | IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "Cannot read the date " + date + " with the format " + format, e);
            return -1;
        }
    }
}
