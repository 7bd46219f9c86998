package com.company.product.services.job.management.core.call;

import com.company.product.api.services.job.summary.dto.JobBasicInfoDto;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A page of jobs and how many jobs there are in all.
 */
@Getter
@RequiredArgsConstructor
public class GetJobListResponse {

    private final List<JobBasicInfoDto> data;
    private final long total;
}
