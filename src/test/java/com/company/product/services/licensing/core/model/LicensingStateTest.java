package com.company.product.services.licensing.core.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.licensing.LicensingConstants.LIMIT_MODE;
import com.company.product.api.licensing.LicensingConstants.PROPERTY;
import com.company.product.api.licensing.model.ProductLicense;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class LicensingStateTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static ProductLicense license(String... keysAndValues) {
        Map<String, String> properties = new HashMap<>();
        properties.put(PROPERTY.JOB_CAN_RUN_ADHOC.name(), "true");
        properties.put(PROPERTY.JOB_CAN_RUN_SCHEDULED.name(), "true");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new ProductLicense().setUuid("lic").setRawType("SUBSCRIPTION").setProperties(properties);
    }

    @Test
    void withoutLicenseNothingIsAllowed() {
        LicensingState state = new LicensingState(null, null, 0);
        assertFalse(state.hasLicenseInstalled());
        assertTrue(state.isLimitedMode());
        assertFalse(state.getProperty(PROPERTY.JOB_CAN_RUN_SCHEDULED, Boolean.TRUE));
        assertFalse(state.getProperty(PROPERTY.JOB_CAN_RUN_ADHOC, Boolean.FALSE));
        assertFalse(state.ensurePropertyValues(new PROPERTY[] { PROPERTY.JOB_CAN_RUN_ADHOC }, new boolean[] { true }, true));
    }

    @Test
    void expiredLicenseRunsJobsOnlyWithinItsGracePeriod() {
        String expired = String.valueOf(System.currentTimeMillis() - 2 * DAY);
        LicensingState inGrace = new LicensingState(license("EXPIRATION_DATE", expired, "GRACE_PERIOD_DAYS", "7"), new DateTime(), 0);
        assertTrue(inGrace.isGracePeriodMode());
        assertFalse(inGrace.isLimitedMode());
        assertTrue(inGrace.getProperty(PROPERTY.JOB_CAN_RUN_ADHOC, Boolean.FALSE));

        LicensingState pastGrace = new LicensingState(license("EXPIRATION_DATE", expired, "GRACE_PERIOD_DAYS", "1"), new DateTime(), 0);
        assertFalse(pastGrace.isGracePeriodMode());
        assertTrue(pastGrace.isLimitedMode());
        assertFalse(pastGrace.getProperty(PROPERTY.JOB_CAN_RUN_ADHOC, Boolean.TRUE));
        assertFalse(pastGrace.getProperty(PROPERTY.JOB_CAN_RUN_SCHEDULED, Boolean.TRUE));
        assertFalse(pastGrace.ensurePropertyValues(new PROPERTY[] { PROPERTY.JOB_CAN_RUN_ADHOC }, new boolean[] { true }, null));
    }

    @Test
    void relativeExpirationCountsInstallDaysOrWorkedTime() {
        DateTime installed = new DateTime().minusDays(31);
        assertTrue(new LicensingState(license("EXPIRATION_DAYS", "30"), installed, 0).isLimitedMode());
        assertFalse(new LicensingState(license("EXPIRATION_DAYS", "60"), installed, 0).isLimitedMode());
        ProductLicense workedTime = license("EXPIRATION_DAYS", "30", "SYS_TIMING_MODE", "WORKED_TIME");
        assertFalse(new LicensingState(workedTime, installed, 29 * DAY).isLimitedMode());
        assertTrue(new LicensingState(workedTime, installed, 31 * DAY).isLimitedMode());
        assertFalse(new LicensingState(license(), installed, 0).hasRelativeExpiration());
    }

    @Test
    void unitLimitFollowsTheLimitMode() {
        ProductLicense license = license("VM_COUNT", "50", "SOCKET_COUNT", "4");
        assertEquals(50, new LicensingState(license, new DateTime(), 0).getLicenseUnitLimitValue());
        license.getProperties().put("TARGET_LIMIT_MODE", "SOCKET");
        LicensingState socket = new LicensingState(license, new DateTime(), 0);
        assertEquals(LIMIT_MODE.SOCKET, socket.getLicenseUnitLimitType());
        assertEquals(4, socket.getLicenseUnitLimitValue());
        assertFalse(socket.isWorkloadLicense());
    }
}
