/*
 * Flat row for one threat, joining identifiers, scan outcome, job and location names and two
 * timestamps, with Lombok accessors and chained setters.
 */
package com.company.product.services.datasecurity.threat.mining.dto;

import com.company.product.services.ransomware.configuration.core.model.RansomwareScanConfiguration;
import com.company.product.services.savepoint.core.model.SavepointRansomwareScan;

import lombok.Data;
import lombok.Setter;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Setter
@Accessors(chain = true)
public class ThreatBasicDto {
    private Long id;
    private Long backupRepositoryId;
    private Long backupObjectId;
    private Long savepointId;
    private String sourceName;
    /**
     * Uses the status and method enums of the savepoint and scan configuration models, not the
     * ApiConstants enums the request filters on, so values must be mapped between them.
     */
    private SavepointRansomwareScan.SCAN_STATUS type;
    private RansomwareScanConfiguration.SCAN_METHOD method;
    private String jobName;
    private DateTime recoveryDate;
    private DateTime detectionDate;
    private String locationName;
}
