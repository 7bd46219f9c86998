package com.company.product.services.i18n.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.company.product.services.i18n.core.model.TimezoneInfo;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * The host's time zone is found in the product's list by its id, or else by its raw offset and the hemisphere of its daylight saving time.
 */
class TimezoneManagementServiceTest {

    private final TimezoneManagementService service = new TimezoneManagementService();
    private final List<TimezoneInfo> zones = service.getTimezonesForLocale(Locale.US);

    @Test
    void knownZoneIsFoundByItsId() {
        assertEquals("Europe/Berlin", service.detectTimezone(TimeZone.getTimeZone("Europe/Berlin"), zones));
    }

    @Test
    void unknownZoneTakesAZoneOfItsOffsetAndHemisphere() {
        TimeZone south = new SimpleTimeZone(10 * 3600000, "Custom/South", Calendar.OCTOBER, 1, -Calendar.SUNDAY, 7200000,
            Calendar.APRIL, 1, -Calendar.SUNDAY, 10800000);
        TimezoneInfo detected = find(service.detectTimezone(south, zones));
        assertEquals(10.0, detected.getRawOffset());
        assertEquals("s", detected.getHemisphere());
        TimezoneInfo withoutDst = find(service.detectTimezone(new SimpleTimeZone(10 * 3600000, "Custom/Plain"), zones));
        assertEquals(10.0, withoutDst.getRawOffset());
        assertEquals(null, withoutDst.getHemisphere());
    }

    private TimezoneInfo find(String value) {
        return zones.stream().filter(zone -> zone.getValue().equals(value)).findFirst().orElseThrow();
    }
}
