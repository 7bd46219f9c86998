package com.company.product.services.ransomware.run.core.dto;

import com.company.product.api.plugin.features.ransomware.model.RansomwareScanConstants;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

/**
 * Data intended for ransomware detection event trigger.
 * Some fields are optional.
 */
@Getter
@Setter
@ToString
@Accessors(chain = true)
@AllArgsConstructor
@NoArgsConstructor
public class RansomwareEventInfo {

    public static final int MAX_FIRST_INFECTED_FILE_PATHS = 20;

    /**
     * Scan result
     */
    private RansomwareScanConstants.SCAN_RESULT_TYPE scanResultType;
    /**
     * Number of infected files detected
     */
    private Integer infectedFileCount;
    /**
     * Repository vid
     */
    private String repositoryVid;
    /**
     * Backup object vid
     */
    private String backupObjectVid;
    /**
     * Savepoint id
     */
    private Long savepointId;
    /**
     * Scan Method used
     */
    private String scanMethod;
    /**
     * Detection time
     */
    private DateTime detectionTime;
    /**
     * Antivirus name and version if applicable
     */
    private String antivirusName;
    /**
     * Scan server name used for this scan
     */
    private String scanServerName;
    /**
     * Scan log id
     */
    private String scanLogId;
    /**
     * First infected file paths (limited to a few)
     */
    private List<String> firstInfectedFilePaths;
    /**
     * Detailed information if available
     */
    private String detail;
    /**
     * Path to scan log (if available)
     */
    private String scanLogPath;
}
