package com.company.product.api.services.globalsearch.dto.replica;

import com.company.product.api.services.globalsearch.dto.shared.JobItemDto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(chain = true)
public class ReplicaDetailResponse {

    private List<JobItemDto> jobs;
    private ReplicaInfoDto replicaInfo;
}
