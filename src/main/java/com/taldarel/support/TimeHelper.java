package com.taldarel.support;

import java.util.Date;

/**
 * Converts between Dates and whole seconds since 1970, the form message dates are stored in.
 */
public class TimeHelper {

    public int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public Date timeSince1970ToDate(Long seconds) {
        return new Date(seconds * 1000);
    }

    public long dateToTimeSince1970(Date date) {
        return date.getTime() / 1000;
    }
}
