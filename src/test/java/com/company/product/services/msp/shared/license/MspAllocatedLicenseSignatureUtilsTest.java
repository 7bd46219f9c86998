package com.company.product.services.msp.shared.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.api.licensing.model.ProductLicense;

import java.util.LinkedHashMap;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;

class MspAllocatedLicenseSignatureUtilsTest {

    private static final String SECRET = "secret";

    private static ProductLicense license(String firstKey, String secondKey) {
        Map<String, String> properties = new LinkedHashMap<>();
        properties.put(firstKey, firstKey.length() + "");
        properties.put(secondKey, secondKey.length() + "");
        return new ProductLicense().setUuid("lic-1").setOwnerName("Owner").setCreated(new DateTime(1_700_000_000_000L))
                .setProperties(properties);
    }

    @Test
    void signatureBindsLicenseTenantDeploymentAndSecret() throws Exception {
        ProductLicense license = license("VM_COUNT", "SOCKET_COUNT");
        String signature = MspAllocatedLicenseSignatureUtils.sign(license, "t1", "st1", "d1", SECRET);
        assertTrue(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t1", "st1", "d1", SECRET));
        assertTrue(MspAllocatedLicenseSignatureUtils.isValid(license("SOCKET_COUNT", "VM_COUNT"), signature, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t2", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t1", "st1", "d2", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t1", "st1", "d1", "other"));
        license.getProperties().put("VM_COUNT", "1000");
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t1", "st1", "d1", SECRET));
    }

    @Test
    void retentionHoursAreSignedSeparately() throws Exception {
        ProductLicense license = license("VM_COUNT", "SOCKET_COUNT");
        String withHours = MspAllocatedLicenseSignatureUtils.sign(license, 0, "t1", "st1", "d1", SECRET);
        assertTrue(MspAllocatedLicenseSignatureUtils.isValid(license, withHours, 0, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, withHours, 24, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, withHours, "t1", "st1", "d1", SECRET));
    }

    @Test
    void missingInputsAreRefusedWithoutFailing() throws Exception {
        ProductLicense license = license("VM_COUNT", "SOCKET_COUNT");
        String signature = MspAllocatedLicenseSignatureUtils.sign(license, "t1", "st1", "d1", SECRET);
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(null, signature, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license.setProperties(null), signature, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, "", "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isValid(license, signature, "t1", "st1", "d1", ""));
        assertFalse(MspAllocatedLicenseSignatureUtils.isRetentionStateValid(null, "lic", signature, 24, 1, 2, 3, "t1", "st1", "d1", SECRET));
    }

    @Test
    void retentionStateIsTiedToItsTimesAndLicenseSignature() throws Exception {
        String state = MspAllocatedLicenseSignatureUtils.signRetentionState("lic", "sig", 24, 1, 2, 3, "t1", "st1", "d1", SECRET);
        assertTrue(MspAllocatedLicenseSignatureUtils.isRetentionStateValid(state, "lic", "sig", 24, 1, 2, 3, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isRetentionStateValid(state, "lic", "sig", 24, 1, 9, 3, "t1", "st1", "d1", SECRET));
        assertFalse(MspAllocatedLicenseSignatureUtils.isRetentionStateValid(state, "lic", "sig2", 24, 1, 2, 3, "t1", "st1", "d1", SECRET));
    }

    @Test
    void allocatedUuidDependsOnTenantAndLicenseOnly() {
        ProductLicense license = license("VM_COUNT", "SOCKET_COUNT");
        String uuid = MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(license, "t1");
        assertEquals(uuid, MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(new ProductLicense().setUuid("lic-1"), "t1"));
        assertNotEquals(uuid, MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(license, "t2"));
        assertEquals(MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(null, null),
                MspAllocatedLicenseSignatureUtils.createAllocatedLicenseUuid(new ProductLicense().setUuid(""), ""));
    }
}
