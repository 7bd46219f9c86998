package com.company.product.api.services.job.management.dto;

import com.company.product.api.constants.ApiConstants;
import com.company.product.api.services.schedule.dto.ScheduleDto;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Job, as sent to and from the UI.
 */
@Getter
@Setter
@Accessors(chain = true)
public class JobDto {

    private Long id;
    private String lockUuid;
    private boolean editRunningJob;
    private Long[] bandwidthThrottlingRuleIds;
    private JobOptionsDto options;
    private JobObjectDto[] objects;
    private Long currentJobExecutionId;
    private ScheduleDto[] schedules;
    private JobContainerDto[] containers;
    private Long groupId;
    private boolean scheduleRetention;
    private ApiConstants.JOB_TYPE type;
    private ApiConstants.JOB_TARGET_STORAGE_TYPE targetStorageType;
    private String name;
    private ApiConstants.HvType hvType;
    private boolean prioritySchedule;
    private Boolean originalLocations;
    private SiteRecoveryActionDto[] actions;
    private PolicyRuleGroupDto policyRuleGroup;
    private Boolean violatesLicense;
    private String mergeJobSlot;
    private ApiConstants.FULL_BACKUP_MODE fullBackupMode;
    private RetentionPolicyDto retentionPolicy;
    private Boolean tapeAppending;
}
