package com.company.product.services.ransomware.configuration.facade;

import static com.company.product.bootstrap.RunningProduct.call;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.bootstrap.RunningProduct;

import org.junit.jupiter.api.Test;

/**
 * Whether the recovery points of a backup chosen for a ransomware scan can be scanned: those of a backup with none in the scanning
 * queue can (ProxmoxBackupRecoveryJobTest), a backup that does not exist has none.
 */
class RecoveryPointScanValidationJobTest {

    @Test
    void recoveryPointIsAnswered() throws Exception {
        String answer = call(RunningProduct.admin(), "RansomwareScanConfigurationManagement", "isSelectedRecoveryPointValidForScan",
                "[{\"id\":0,\"scanStatus\":\"NOT_SCANNED\"}]");
        assertTrue(answer.contains("\"type\":\"rpc\"") && answer.contains("\"result\":false"), answer);
    }
}
