/*
 * Result of a disk scan: a recovery response extended with the backup and job object names, scan
 * log, antivirus name, scanned disks and outcome type.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.rts.rts.core.call.RecoveryResponse;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
@ToString
public class ScanDiskResponse extends RecoveryResponse {

    private String backupName;
    private String jobObjectVid;

    private String scanLog;
    private String avName;
    private SCAN_RESULT_TYPE type;
    private Map<String, String> disks;
    private String scanLogId;

    private String postScanWarning;

    public enum SCAN_RESULT_TYPE {SUCCESS, INFECTED, WARNING, ERROR}
}
