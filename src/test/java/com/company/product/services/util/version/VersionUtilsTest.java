package com.company.product.services.util.version;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class VersionUtilsTest {

    @Test
    void aTokenAfterAStrayAtSignIsReplaced() {
        String version = VersionService.getProductVersion().getVersion();
        assertEquals("Ask admin@example.com about " + version, VersionUtils.replaceTokens("Ask admin@example.com about @productVersion@"));
    }
}
