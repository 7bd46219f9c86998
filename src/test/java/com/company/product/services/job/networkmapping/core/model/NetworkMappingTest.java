package com.company.product.services.job.networkmapping.core.model;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.services.job.management.core.model.ComponentMapping;
import com.company.product.services.job.networkmapping.core.model.NetworkMapping.VLAN_MODE;
import org.junit.jupiter.api.Test;

/**
 * Network mappings of replication and recovery jobs: which VLAN a target or test network gets.
 */
class NetworkMappingTest {

    @Test
    void onlyASetModeNeedsAnIdInTheIeeeRange() {
        assertDoesNotThrow(() -> NetworkMapping.assertValidVlan(VLAN_MODE.SET, 1));
        assertDoesNotThrow(() -> NetworkMapping.assertValidVlan(VLAN_MODE.SET, 4094));
        assertThrows(IllegalArgumentException.class, () -> NetworkMapping.assertValidVlan(VLAN_MODE.SET, 0));
        assertThrows(IllegalArgumentException.class, () -> NetworkMapping.assertValidVlan(VLAN_MODE.SET, 4095));
        assertThrows(IllegalArgumentException.class, () -> NetworkMapping.assertValidVlan(VLAN_MODE.SET, null));
        assertDoesNotThrow(() -> NetworkMapping.assertValidVlan(VLAN_MODE.CLEAR, 9999));
        assertDoesNotThrow(() -> NetworkMapping.assertValidVlan(null, null));
    }

    @Test
    void testingPicksTheTestSideAndAMissingModeInherits() {
        NetworkMapping mapping = new NetworkMapping().setTargetVlanMode(VLAN_MODE.SET).setTargetVlanId(12);
        assertEquals(VLAN_MODE.SET, mapping.resolveVlanMode(false));
        assertEquals(12, mapping.resolveVlanId(false));
        assertEquals(VLAN_MODE.INHERIT, mapping.resolveVlanMode(true));
        assertNull(mapping.resolveVlanId(true));
        assertEquals(VLAN_MODE.INHERIT, ComponentMapping.resolveVlanMode(null));
        assertEquals(VLAN_MODE.CLEAR, ComponentMapping.resolveVlanMode(VLAN_MODE.CLEAR));
        assertTrue(ComponentMapping.isSkipped(ComponentMapping.MAPPING_TYPE.SKIP));
        assertFalse(ComponentMapping.isSkipped(null));
    }
}
