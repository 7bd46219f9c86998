package com.company.product.services.ransomware.run.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import java.net.http.HttpClient;

import org.junit.jupiter.api.Test;

/**
 * An on-demand ransomware scan needs the malware detection licence: without one it is refused with the licence reason.
 */
class RansomwareScanRunFacadeJobTest {

    @Test
    void scanIsRefusedWithoutTheLicence() throws Exception {
        HttpClient session = RunningProduct.admin();
        String answer = call(session, "RansomwareScanRunManagement", "run",
            "[{\"backupObjects\":[{\"sourceVid\":\"vm-1\",\"scanMode\":\"SCAN_ALL_UNSCANNED\"}]}]");
        assertTrue(answer.contains("\"type\":\"exception\"") && answer.contains("This action is not allowed by the current license"), answer);
    }
}
