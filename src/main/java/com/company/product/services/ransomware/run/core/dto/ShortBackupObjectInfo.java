/*
 * Mutable summary of a backup source: its vid, scan mode, savepoint ids, start and end dates and
 * repository vid, with chainable Lombok-generated setters.
 */
package com.company.product.services.ransomware.run.core.dto;

import com.company.product.constants.CommonConstants;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import org.joda.time.DateTime;

@Data
@Accessors(chain = true)
public class ShortBackupObjectInfo {
    private String sourceVid;
    private CommonConstants.SCAN_MODE scanMode;
    private List<Long> savepointIds;
    private DateTime startDate;
    private DateTime endDate;
    private String backupRepositoryVid;
}
