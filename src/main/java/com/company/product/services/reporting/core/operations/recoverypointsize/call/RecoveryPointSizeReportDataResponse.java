package com.company.product.services.reporting.core.operations.recoverypointsize.call;

import com.company.product.services.core.annotations.N;
import com.company.product.services.reporting.core.dto.ReportRecoveryPointInfoDto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The recovery points of the jobs of a report within its period, per job and in total; the total
 * size is null when no job shows sizes.
 */
@Getter
@AllArgsConstructor
public class RecoveryPointSizeReportDataResponse {
    private final List<ReportRecoveryPointInfoDto.JobInfoDto> jobInfoDtos;
    private final long totalPoints;
    private final @N Long totalSize;
    private final int totalBackups;
}
