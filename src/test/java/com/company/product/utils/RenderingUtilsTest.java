package com.company.product.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.company.product.services.i18n.keys.I18nKey;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class RenderingUtilsTest {

    private static final DecimalFormatSymbols EN = DecimalFormatSymbols.getInstance(Locale.ENGLISH);

    @Test
    void sizesAndSpeedsUseTheLargestFittingUnit() {
        assertEquals("512.0 B", RenderingUtils.prettyBytes(EN, 512L));
        assertEquals("1.5 GB", RenderingUtils.prettyBytes(EN, 1536L * 1024 * 1024));
        assertEquals("1,5 KB", RenderingUtils.prettyBytes(Locale.GERMAN, 1536L, null));
        assertEquals("80.0 Mbit/s", RenderingUtils.prettySpeedToBiPSFromBytePSEn(null, 10_000_000L));
        assertEquals("N/A", RenderingUtils.prettySpeedToBiPSFromBytePSEn(null, null));
        assertEquals("33%", RenderingUtils.percentToStr(1L, 3L));
        assertEquals(RenderingUtils.percentToStr(null), RenderingUtils.percentToStr(5L, 0L));
    }

    @Test
    void durationsKeepTheTwoLargestUnitsUnlessExact() {
        assertKey("common.duration.dh", RenderingUtils.prettySeconds(90_061), 1L, 1L);
        assertKey("common.duration.dhms", RenderingUtils.prettySecondsExact(90_061), 1L, 1L, 1L, 1L);
        assertKey("common.duration.hm", RenderingUtils.prettyMilliseconds(3_723_000), 1L, 2L);
        assertKey("common.duration.ms", RenderingUtils.prettySeconds(new DateTime(0), new DateTime(125_000)), 2L, 5L);
        assertKey("common.duration.s", RenderingUtils.prettyDuration(-5_000), 0L);
        assertKey("common.duration.s", RenderingUtils.prettySeconds((Integer) null), 0L);
    }

    private static void assertKey(String key, I18nKey actual, Object... arguments) {
        assertEquals(key, actual.key());
        assertArrayEquals(arguments, actual.arguments());
    }

    @Test
    void textIsCutAndFileNamesCleaned() {
        assertEquals("abcdefg...", RenderingUtils.ellipsis("abcdefghijklmn", 10));
        assertEquals("short", RenderingUtils.ellipsis("short", 10));
        assertEquals("a_b_c_d", RenderingUtils.renderFilename("a/b:c?d", "_"));
        assertNull(RenderingUtils.msRelative(null, new DateTime()));
    }
}
