/*
 * Chainable Lombok data holder that counts recovery points per ransomware scan outcome: scanned,
 * not scanned, infected, clean and no threat.
 */
package com.company.product.services.savepoint.core.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class RansomwareScanInfo {
    private int scannedRecoveryPointCount;
    private int notScannedRecoveryPointCount;
    private int infectedRecoveryPointCount;
    private int cleanRecoveryPointCount;
    private int noThreatRecoveryPointCount;

}
