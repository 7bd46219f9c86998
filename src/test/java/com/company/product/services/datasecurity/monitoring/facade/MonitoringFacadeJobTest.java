package com.company.product.services.datasecurity.monitoring.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * Monitoring of the infrastructure needs the licence: without one it is refused with the licence reason.
 */
class MonitoringFacadeJobTest {

    @Test
    void monitoringIsRefusedWithoutTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "MonitoringManagement", "getMonitoring", "[\"VMWARE\"]");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("This action is not allowed by the current license"), answer);
        answer = call(session, "MonitoringManagement", "getMonitoringSummary", "[\"VMWARE\"]");
        assertTrue(answer.contains("This action is not allowed by the current license"), answer);
    }
}
