package com.melroria.sweepslankanew;

/**
 * The current time for refresh stamps, in the form of {@link DateUtils#nowString()}.
 */
public final class TimestampUtils {

    private TimestampUtils() {
    }

    public static String now() {
        return DateUtils.nowString();
    }
}
