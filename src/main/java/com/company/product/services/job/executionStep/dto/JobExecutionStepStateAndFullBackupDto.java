package com.company.product.services.job.executionStep.dto;

public class JobExecutionStepStateAndFullBackupDto {
}
