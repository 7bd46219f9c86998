package com.company.product.services.ransomware.exclusionitems.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;
import com.company.product.hypervisors.vmware.EmulatedVcenter;

import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Exclusions from ransomware scans: none on a new installation, and the supported platforms are listed with whether they are
 * discovered; a VM of an emulated vCenter is excluded and included again.
 */
class RansomwareExclusionItemFacadeJobTest {

    @Test
    void noExclusionsAndTheSupportedPlatforms() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareExclusionItem", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"result\":{\"containers\":[],\"objects\":[],\"excludedVid\":[]}"), answer);
        answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareSupportedPlatforms", "null");
        assertTrue(answer.contains("{\"type\":\"VMWARE\",\"discovered\":"), answer);
        assertTrue(answer.contains("{\"type\":\"PHYSICAL\",\"discovered\":false}"), answer);
    }

    @Test
    void excludesAVmwareVm() throws Exception {
        EmulatedVcenter.discoveryItemIds();
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "InventoryManagement", "list", "[{\"includeTypes\":[\"VM\"]}]");
        Matcher vm = Pattern.compile("\"vid\":\"(VM-\\d+)\",\"name\":\"([^\"]+)\"").matcher(answer);
        assertTrue(vm.find(), answer);
        answer = call(session, "RansomwareExclusionItemManagement", "saveRansomwareExclusionItem",
            "[{\"containers\":[],\"objects\":[{\"sourceVid\":\"" + vm.group(1) + "\",\"name\":\"" + vm.group(2) + "\",\"position\":0}],\"excludedVid\":[]}]");
        assertTrue(answer.contains("\"type\":\"rpc\""), answer);
        answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareExclusionItem", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"sourceVid\":\"" + vm.group(1) + "\""), answer);
        call(session, "RansomwareExclusionItemManagement", "saveRansomwareExclusionItem", "[{\"containers\":[],\"objects\":[],\"excludedVid\":[]}]");
        answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareExclusionItem", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"objects\":[]"), answer);
    }

    @Test
    void aContainerKeepsExcludingItsChildren() throws Exception {
        String vcenter = "VMWARE_DISCOVERY_ITEM-" + EmulatedVcenter.discoveryItemIds().get(0);
        HttpClient session = RunningProduct.admin();
        try {
            String answer = call(session, "RansomwareExclusionItemManagement", "saveRansomwareExclusionItem",
                "[{\"containers\":[{\"sourceVid\":\"" + vcenter + "\",\"position\":0,\"isExcludeChildren\":true}],\"objects\":[],\"excludedVid\":[]}]");
            assertTrue(answer.contains("\"type\":\"rpc\""), answer);
            // the view that the browser saves back carries the flag
            answer = call(session, "RansomwareExclusionItemManagement", "getRansomwareExclusionItem", "[\"VMWARE\"]");
            assertTrue(answer.contains("\"sourceVid\":\"" + vcenter + "\",\"position\":0,\"isExcludeChildren\":true"), answer);
        } finally {
            call(session, "RansomwareExclusionItemManagement", "saveRansomwareExclusionItem", "[{\"containers\":[],\"objects\":[],\"excludedVid\":[]}]");
        }
    }
}
