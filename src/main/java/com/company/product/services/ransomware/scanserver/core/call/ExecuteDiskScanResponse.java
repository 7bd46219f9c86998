/*
 * Carries the outcome of a disk scan call: the agent and disk mount sessions it opened, the job
 * action response, scan state and counts, and names. Failure is given both as free text and as an
 * enum value. Lombok generates the accessors, and its chained setters return the object itself.
 */
package com.company.product.services.ransomware.scanserver.core.call;

import com.company.product.services.job.run.processing.call.RunJobActionResponse;
import com.company.product.services.ransomware.run.core.dto.RansomwareScanOperation;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class ExecuteDiskScanResponse {

    public enum FAILED_REASON {
        EXCEED_WORKLOAD,
        TIMEOUT,
        SCAN_SERVER_UNAVAILABLE,
        CLEAN_POINT_NOT_FOUND,
        NONE_SAVEPOINT_SCANNED,
        SAVEPOINT_SCAN_FAILED,
        INTERNAL_ERROR;
    }

    /**
     * Both session lists start empty rather than null, so callers can add to them without a setter
     * call.
     */
    private List<String> agentSessionUuids = new ArrayList<>();
    private List<String> diskMountSessionUuids = new ArrayList<>();
    private RunJobActionResponse jobActionResponse;
    private String reason;
    private boolean needRemoveAgent; 
    private String[] disksToMount;
    private RansomwareScanOperation.STATE state;
    private Integer scannedSavepointCount;
    private String antivirusName;
    private String backupName;
    private String repositoryVid;
    private FAILED_REASON failedReason;
}
