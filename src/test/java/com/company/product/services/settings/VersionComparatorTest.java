package com.company.product.services.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionComparatorTest {

    @Test
    void comparesPartsAsNumbersWithMissingPartsAsZero() {
        assertEquals(-1, VersionComparator.compare("10.9", "10.10"));
        assertEquals(1, VersionComparator.compare("11.0.1", "11.0"));
        assertEquals(0, VersionComparator.compare("11.0.0", "11"));
        assertEquals(0, VersionComparator.compare(" 10.0.17763 ", "10.0.17763"));
        assertEquals(0, VersionComparator.compare("3a.1", "3.1b"));
        assertEquals(-1, VersionComparator.compare("beta.1", "0.2"));
    }

    @Test
    void comparesOnlyTheGivenNumberOfParts() {
        assertEquals(0, VersionComparator.compare("10.0.17763", "10.0.22000", 2));
        assertEquals(-1, VersionComparator.compare("10.0.17763", "10.0.22000", 3));
        assertEquals(0, VersionComparator.compare("1.2", "1.2", 5));
    }
}
