package com.company.product.hypervisors.oraclerman.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Oracle RMAN jobs report the error that RMAN names first, and discovery accepts supported database host systems only.
 */
class OracleRmanUtilsTest {

    @Test
    void theFirstMeaningfulRmanErrorIsTheReason() {
        String output = String.join("\n", "Starting backup at 01-JAN-26",
                "RMAN-00571: ===========================================================",
                "RMAN-00569: =============== ERROR MESSAGE STACK FOLLOWS ===============",
                "ORA-19625: error identifying file /u01/arch/1_42.arc",
                "RMAN-03002: failure of backup command at 01/01/2026",
                "RMAN-06059: expected archived log not found");
        assertEquals("RMAN-03002: failure of backup command at 01/01/2026", OracleRmanUtils.getErrorReason(output));
        assertEquals("ORA-01031: insufficient privileges", OracleRmanUtils.getErrorReason("  ORA-01031: insufficient privileges\nORA-00001: x"));
        assertNull(OracleRmanUtils.getErrorReason("Finished backup\nRMAN-0001 no code"));
        assertNull(OracleRmanUtils.getErrorReason(null));
        assertTrue(OracleRmanUtils.isBackupArchiveLogFailedReason("RMAN-06059: expected archived log not found"));
        assertFalse(OracleRmanUtils.isBackupArchiveLogFailedReason("RMAN-03002: failure of backup command"));
    }

    @Test
    void hostSystemsMustBeKnownAndWithinTheirVersionRange() {
        assertTrue(OracleRmanUtils.isSupportedOs("Oracle Linux Server"));
        assertTrue(OracleRmanUtils.isSupportedOs("Microsoft Windows Server 2019 Standard"));
        assertFalse(OracleRmanUtils.isSupportedOs("Ubuntu"));
        assertFalse(OracleRmanUtils.isSupportedOs(null));
        assertTrue(OracleRmanUtils.isBelowMinimumSupportedOsVersion("Red Hat Enterprise Linux", "6.10"));
        assertFalse(OracleRmanUtils.isBelowMinimumSupportedOsVersion("Red Hat Enterprise Linux", "7.9"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Oracle Linux Server", "10.0"));
        assertFalse(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Oracle Linux Server", "9.4"));
        assertTrue(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Windows Server", "2025"));
        assertFalse(OracleRmanUtils.isAboveMaximumSupportedOsVersion("Ubuntu", "99"));
        assertFalse(OracleRmanUtils.isBelowMinimumSupportedOsVersion("rhel", "unknown"));
    }
}
