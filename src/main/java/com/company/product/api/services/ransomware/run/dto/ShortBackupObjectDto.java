package com.company.product.api.services.ransomware.run.dto;

import com.company.product.api.constants.ApiConstants;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.joda.time.DateTime;

@Getter
@Setter
public class ShortBackupObjectDto {

    private ApiConstants.SCAN_MODE scanMode;
    private DateTime startDate;
    private DateTime endDate;
    private String sourceVid;
    private List<Long> savepointIds;
    private String backupRepositoryVid;
}
