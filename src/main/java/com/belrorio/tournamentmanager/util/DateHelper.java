package com.belrorio.tournamentmanager.util;

import java.text.DateFormat;
import java.util.Date;

/**
 * Formats the timestamps that the lists show.
 */
public class DateHelper {

    /**
     * The local date and time of the timestamp, or an empty text for 0 (never changed).
     */
    public static String getDateTime(long timestamp) {
        if (timestamp == 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(timestamp));
    }
}
