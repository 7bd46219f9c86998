package com.company.product.services.datasecurity.report.facade.ransomware;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * The threat details of the ransomware report: none before any backup was scanned.
 */
class MonitoringRansomwareReportFacadeJobTest {

    @Test
    void noThreatDetailsBeforeAnyScan() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "MonitoringRansomwareReportManagement", "getRansomwareThreatDetail",
            "[{\"hvType\":\"RANSOMWARE\",\"filter\":{\"start\":0,\"count\":100}}]");
        assertTrue(answer.contains("\"result\":{\"children\":[],\"totalCount\":0}"), answer);
    }
}
