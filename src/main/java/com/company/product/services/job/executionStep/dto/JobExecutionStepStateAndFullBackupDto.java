package com.company.product.services.job.executionStep.dto;

import com.company.product.services.job.executionStep.model.JobExecutionStep;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * The state of a step and whether it made a full backup.
 */
@Getter
@RequiredArgsConstructor
public class JobExecutionStepStateAndFullBackupDto {

    private final JobExecutionStep.STATE state;
    private final Boolean fullBackup;
}
