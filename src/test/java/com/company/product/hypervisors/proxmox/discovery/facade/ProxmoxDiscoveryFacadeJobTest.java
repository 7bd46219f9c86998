package com.company.product.hypervisors.proxmox.discovery.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

import com.company.product.bootstrap.RunningProduct;

/**
 * Jobs of the Proxmox inventory through the router: list the discovery items, add one (refused without a licence).
 */
class ProxmoxDiscoveryFacadeJobTest {

    @Test
    void listsTheDiscoveryItems() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProxmoxDiscovery", "getDiscoveryItems", "null");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"items\":["), answer);
    }

    @Test
    void addingAProxmoxServerIsRefusedWithoutALicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "ProxmoxDiscovery", "create", "[{\"name\":\"pve\",\"type\":\"HOST\",\"host\":\"pve-refused.emulated\","
            + "\"username\":\"root@pam\",\"password\":\"secret\",\"port\":8006,\"sshPort\":22}]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
        assertFalse(call(session, "ProxmoxDiscovery", "getDiscoveryItems", "null").contains("pve-refused.emulated"));
    }
}
