package com.company.product.hypervisors.vmware.monitoring.report;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The VMware parts of a monitoring report: with no vCenter monitored, the servers, hosts and datastores lists are empty.
 */
class VmwareMonitoringReportFacadeJobTest {

    private static final String REQUEST = "[{\"filter\":{\"start\":0,\"count\":100},\"loadTotalCount\":true,\"hvType\":\"VMWARE\"}]";

    @Test
    void reportListsAreEmptyWithoutMonitoredVCenter() throws Exception {
        HttpClient session = RunningProduct.admin();
        for (String method : new String[] {"getReportVCenterServers", "getReportInfrastructureHosts", "getReportProtectionHosts",
            "getMonitoringReportDatastores"}) {
            String answer = call(session, "VmwareMonitoringReportManagement", method, REQUEST);
            assertTrue(answer.contains("\"result\":{\"children\":[],\"totalCount\":0}"), answer);
        }
    }
}
