package com.company.product.hypervisors.vme.discovery.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the VME inventory through the router: list the managers, add one (refused without a licence).
 */
class VmeDiscoveryFacadeJobTest {

    @Test
    void listsTheDiscoveryItems() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "VmeDiscovery", "getDiscoveryItems", "null");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"items\":["), answer);
    }

    @Test
    void addingAVmeManagerIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "VmeDiscovery", "create",
            "[{\"name\":\"vme\",\"host\":\"vme.emulated\",\"username\":\"admin\",\"password\":\"secret\",\"port\":443}]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        assertTrue(call(session, "VmeDiscovery", "getDiscoveryItems", "null").contains("\"items\":[]"));
    }
}
