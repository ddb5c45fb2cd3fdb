package com.melroria.sweepslankanew;

/**
 * The current time for the provider's default column values, in the form of
 * {@link DateUtils#nowString()}.
 */
public final class DateUtil {

    private DateUtil() {
    }

    public static String getCurrentDate() {
        return DateUtils.nowString();
    }
}
