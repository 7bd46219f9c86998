// Stand-in for the maker's own controller library (com.nakivo.nbr), which no package registry serves.
package com.nakivo.nbr.controller.nutanix.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Nutanix AOS and AHV version strings as numbers.
 */
public final class NutanixUtils {
    /** An AHV build date, e.g. the 20201105 of "el7.nutanix.20201105.2229". */
    private static final Pattern DATE_VERSION = Pattern.compile("(?<!\\d)(\\d{8})(?!\\d)");
    /** A dotted release, e.g. the 5.20.3 of "el7.3-release-euphrates-5.20.3-stable". */
    private static final Pattern DOTTED_VERSION = Pattern.compile("(?<![\\w.])(\\d{1,2})\\.(\\d{1,2})(?:\\.(\\d{1,2}))?(?:\\.(\\d{1,2}))?");
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("uuuuMMdd").withResolverStyle(ResolverStyle.STRICT);

    private NutanixUtils() {
    }

    /**
     * The version as a number: a build date as yyyyMMdd (20201105), else a dotted release a.b.c.d
     * as a*1000000 + b*10000 + c*100 + d (5.20.3 gives 5200300), else null.
     */
    public static Long getVersion(String version) {
        if (version == null) {
            return null;
        }
        Matcher date = DATE_VERSION.matcher(version);
        while (date.find()) {
            Long value = Long.valueOf(date.group(1));
            if (isDateFormatVersion(value)) {
                return value;
            }
        }
        Matcher dotted = DOTTED_VERSION.matcher(version);
        if (dotted.find()) {
            long value = 0;
            for (int group = 1; group <= 4; group++) {
                String part = dotted.group(group);
                value = value * 100 + (part == null ? 0 : Long.parseLong(part));
            }
            return value;
        }
        return null;
    }

    /**
     * True when the number is a valid date written as yyyyMMdd.
     */
    public static boolean isDateFormatVersion(Long version) {
        if (version == null || version < 19700101L || version > 99991231L) {
            return false;
        }
        try {
            LocalDate.parse(String.valueOf(version), DATE);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
