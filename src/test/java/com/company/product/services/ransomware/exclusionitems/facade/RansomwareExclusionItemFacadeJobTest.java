package com.company.product.services.ransomware.exclusionitems.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * Exclusions from ransomware scans: none on a new installation, and the supported platforms are listed as not discovered yet.
 */
class RansomwareExclusionItemFacadeJobTest {

    @Test
    void noExclusionsAndTheSupportedPlatforms() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareExclusionItem", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"result\":{\"containers\":[],\"objects\":[],\"excludedVid\":[]}"), answer);
        answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareSupportedPlatforms", "null");
        assertTrue(answer.contains("{\"type\":\"VMWARE\",\"discovered\":false}"), answer);
        assertTrue(answer.contains("{\"type\":\"PHYSICAL\",\"discovered\":false}"), answer);
    }
}
