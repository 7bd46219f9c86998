package com.company.product.api.services.job.management.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Answer to a request to merge job.
 */
@Getter
@Setter
@Accessors(chain = true)
public class MergeJobResponseDto {

    private MERGE_JOB_RESPONSE response;
    private List<MergeJobSameWorkloadDto> sameWorkloadDtos;
    private String message;
    private List<MergeJobDto> mergeJobDtos;

    public enum MERGE_JOB_RESPONSE {
        FAILED,
        PENDING,
        SUCCEEDED
    }
}
