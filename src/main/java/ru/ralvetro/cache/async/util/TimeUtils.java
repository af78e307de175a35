/*
 * Wall-clock helpers for measuring elapsed time in seconds.
 */
package ru.ralvetro.cache.async.util;

import lombok.experimental.UtilityClass;

@UtilityClass
public class TimeUtils {

    public static long currentTimeInMillis() {
        return System.currentTimeMillis();
    }

    public static double calculateTimeSpentInSeconds(long startTimeMs) {
        // Dividing by 1000.0 keeps the fraction: a start of 1000 ms and a current time of 3500 ms
        // give 2.5.
        return (currentTimeInMillis() - startTimeMs) / 1000.0;
    }

}
