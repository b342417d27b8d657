/*
 * Converts between ZonedDateTime and zone-less text through a pattern, with null or "none"
 * standing for no time. Parsing reads a local date-time and attaches the supplied zone, so the
 * zone is never part of the text.
 */
package me.jalvalio.giftcode.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

public final class TimeUtil {
    private TimeUtil() {
    }

    /**
     * Catches any exception, including a null or unknown id, and falls back to a fixed zone.
     */
    public static ZoneId readZone(String raw) {
        try {
            return ZoneId.of(raw);
        } catch (Exception ex) {
            return ZoneId.of("Asia/Ho_Chi_Minh");
        }
    }

    public static DateTimeFormatter formatter(String pattern) {
        // An invalid pattern throws IllegalArgumentException, which is not caught here.
        return DateTimeFormatter.ofPattern(pattern);
    }

    public static ZonedDateTime parseOrNull(String raw, ZoneId zoneId, DateTimeFormatter formatter) {
        // The case-insensitive match accepts the sentinel written by formatOrNone.
        if (raw == null || raw.equalsIgnoreCase("none")) {
            return null;
        }
        try {
            // The pattern must supply both date and time fields; a date-only pattern fails to
            // parse and yields null.
            return ZonedDateTime.of(LocalDateTime.parse(raw, formatter), zoneId);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    public static String formatOrNone(ZonedDateTime time, DateTimeFormatter formatter, String none) {
        return time == null ? none : time.format(formatter);
    }
}
