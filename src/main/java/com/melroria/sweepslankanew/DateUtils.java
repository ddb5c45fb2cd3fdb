package com.melroria.sweepslankanew;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dates as the app stores them: one text form, "yyyy-MM-dd HH:mm:ss.SSS" in UTC, which sorts
 * and compares as text in the same order as the dates themselves. Feed dates (RFC 822 and
 * ISO 8601) are read here too.
 */
public final class DateUtils {

    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    // ISO 8601 / W3C-DTF date, optional time (T or space) with seconds and fraction, optional
    // zone. The stored form is a case of it (no zone = UTC).
    private static final Pattern ISO_8601 = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})"
            + "(?:[Tt ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?"
            + "\\s*(Z|z|[+-]\\d{2}(?::?\\d{2})?)?");

    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})(?::(\\d{2}))?");
    private static final Pattern NUMERIC_ZONE = Pattern.compile("[+-]\\d{2}:?\\d{2}");

    private static final String[] MONTHS = {
            "jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};
    private static final String[] WEEKDAYS = {"mon", "tue", "wed", "thu", "fri", "sat", "sun"};

    private DateUtils() {
    }

    /** The stored form of date. */
    public static String format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat(STORED_FORMAT, Locale.US);
        format.setTimeZone(UTC);
        return format.format(date);
    }

    /** The current time in the stored form. */
    public static String nowString() {
        return format(new Date());
    }

    /**
     * Reads the stored form, an ISO 8601 date (Z, offset, fraction; no zone = UTC) or an RFC 822
     * date (zone names or offsets). Null when the text is none of these.
     */
    public static Date parseDate(String text) {
        if (text == null)
            return null;
        text = text.trim();
        if (text.length() == 0)
            return null;
        Date date = parseIso8601(text);
        return date != null ? date : parseRfc822(text);
    }

    /**
     * How long before now the date is ("5 minutes ago", "3 days ago"), to the minute, in the
     * device's language, as the platform's relative time span gives it.
     */
    public static String formatRelative(Date date, Date now) {
        return android.text.format.DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    private static Date parseIso8601(String text) {
        Matcher m = ISO_8601.matcher(text);
        if (!m.matches())
            return null;
        int millis = 0;
        String fraction = m.group(7);
        if (fraction != null)
            millis = Integer.parseInt((fraction + "00").substring(0, 3));
        int offset = 0;
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z"))
            offset = numericOffset(zone);
        return toDate(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1,
                Integer.parseInt(m.group(3)), number(m.group(4)), number(m.group(5)),
                number(m.group(6)), millis, offset);
    }

    /**
     * RFC 822 / 2822, e.g. "Tue, 10 Jun 2003 04:00:00 GMT", "10 Jun 03 04:00 +0200". Also takes
     * the month before the day ("Jun 10, 2003 ..."). Without a zone, or with a zone name not
     * known, the time is taken as UTC.
     */
    private static Date parseRfc822(String text) {
        String[] tokens = text.replace(',', ' ').trim().split("\\s+");

        int day = -1;
        int month = -1;
        int year = -1;
        int hour = 0;
        int minute = 0;
        int second = 0;
        boolean hasTime = false;
        boolean hasZone = false;
        int offset = 0;

        for (String token : tokens) {
            Matcher time = TIME.matcher(token);
            if (!hasTime && time.matches()) {
                hasTime = true;
                hour = Integer.parseInt(time.group(1));
                minute = Integer.parseInt(time.group(2));
                second = number(time.group(3));
            } else if (token.matches("\\d{1,4}")) {
                int value = Integer.parseInt(token);
                if (day < 0 && token.length() <= 2 && value >= 1 && value <= 31)
                    day = value;
                else if (year < 0)
                    year = token.length() <= 2 ? (value < 50 ? 2000 + value : 1900 + value) : value;
                else
                    return null;
            } else if (!hasTime) {
                // month or day of week
                int index = monthIndex(token);
                if (index >= 0 && month < 0)
                    month = index;
                else if (!isWeekday(token))
                    return null;
            } else if (!hasZone) {
                hasZone = true;
                offset = zoneOffset(token);
            } else if (!token.startsWith("(")) {
                // only a comment such as "(PDT)" may follow the zone
                return null;
            }
        }
        if (day < 0 || month < 0 || year < 0)
            return null;
        return toDate(year, month, day, hour, minute, second, 0, offset);
    }

    private static int monthIndex(String token) {
        if (token.length() < 3)
            return -1;
        String prefix = token.substring(0, 3).toLowerCase(Locale.US);
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equals(prefix))
                return i;
        }
        return -1;
    }

    private static boolean isWeekday(String token) {
        if (token.length() < 3)
            return false;
        String prefix = token.substring(0, 3).toLowerCase(Locale.US);
        for (String weekday : WEEKDAYS) {
            if (weekday.equals(prefix))
                return true;
        }
        return false;
    }

    /** Offset in milliseconds of an RFC 822 zone; 0 for UT/GMT/Z and for names not known. */
    private static int zoneOffset(String zone) {
        if (NUMERIC_ZONE.matcher(zone).matches())
            return numericOffset(zone);
        int hours;
        switch (zone.toUpperCase(Locale.US)) {
            case "EST": hours = -5; break;
            case "EDT": hours = -4; break;
            case "CST": hours = -6; break;
            case "CDT": hours = -5; break;
            case "MST": hours = -7; break;
            case "MDT": hours = -6; break;
            case "PST": hours = -8; break;
            case "PDT": hours = -7; break;
            case "BST": hours = 1; break;
            case "CET": hours = 1; break;
            case "CEST": hours = 2; break;
            default: {
                // Zone ids Java knows ("Europe/Paris", "JST"); others come back as GMT, i.e. 0.
                return TimeZone.getTimeZone(zone).getRawOffset();
            }
        }
        return hours * 3600000;
    }

    /** "+hh", "+hhmm" or "+hh:mm" (also "-") in milliseconds. */
    private static int numericOffset(String zone) {
        String digits = zone.substring(1).replace(":", "");
        int hours = Integer.parseInt(digits.substring(0, 2));
        int minutes = digits.length() >= 4 ? Integer.parseInt(digits.substring(2, 4)) : 0;
        int offset = (hours * 60 + minutes) * 60000;
        return zone.charAt(0) == '-' ? -offset : offset;
    }

    private static int number(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    /** The fields are local time at offset ms east of UTC; null if a field is out of range. */
    private static Date toDate(int year, int month, int day, int hour, int minute, int second,
                               int millis, int offset) {
        Calendar cal = new GregorianCalendar(UTC, Locale.US);
        cal.setLenient(false);
        cal.clear();
        cal.set(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millis);
        try {
            return new Date(cal.getTimeInMillis() - offset);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
