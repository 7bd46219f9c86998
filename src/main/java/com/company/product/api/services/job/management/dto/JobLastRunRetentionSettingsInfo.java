package com.company.product.api.services.job.management.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Whether the job's last run recorded its retention settings, and whether they changed since.
 */
@Getter
@AllArgsConstructor
public class JobLastRunRetentionSettingsInfo {

    private final boolean notHaveLastRunRetentionSettingInformation;
    private final boolean hasChangedSavepointRetentionSettingSinceLastRun;
}
